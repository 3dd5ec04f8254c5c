/*
 * Checks the pure rules of reef.core against fixed inputs: submission parsing and rate limiting,
 * satiety decay and age text, the day–night light curve, seeded scenes, and a Tank's feeding,
 * picking, placement and growth. The only shared fixture is the scene from seed 5 with the REEF
 * theme. Each test makes its own Tank with its own seed.
 */
package reef.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the simulation and of the phones' submissions that the jobs rest on. */
class RulesTest {
    /**
     * JUnit 4 creates a new instance for each test method, so each test gets its own freshly
     * generated scene.
     */
    private val scene = SceneGenerator.generate(5L, Theme.REEF)

    @Test
    fun submissionsParseCleanAndCompare() {
        assertEquals(CreatureType.SEAHORSE, Submissions.parseType("SeaHorse"))
        assertNull(Submissions.parseType("dragon"))
        assertNull(Submissions.parseType(null))
        // These cases require cleanName to drop angle brackets and control characters, trim
        // spaces, keep whole emoji, and cut ten characters down to the first eight.
        assertEquals("小丑b魚", Submissions.cleanName("小丑<b>魚"))
        assertEquals("abc", Submissions.cleanName("ab\u0000c"))
        assertEquals("一二三四五六七八", Submissions.cleanName("一二三四五六七八九十"))
        assertEquals("🐟🐠", Submissions.cleanName("  🐟🐠  "))
        assertTrue(Submissions.keyMatches("abcdefgh", "abcdefgh"))
        assertFalse(Submissions.keyMatches("abcdefgh", "abcdefgx"))
        // A key of a different length never matches, even when it is a prefix.
        assertFalse(Submissions.keyMatches("abcdefgh", "abcdefg"))
        // The alphabet leaves out i, l, o, 0 and 1.
        assertTrue(Submissions.newKey().all { it in "abcdefghjkmnpqrstuvwxyz23456789" })
    }

    @Test
    fun aSourceSendsOncePerIntervalAndRefusalsDoNotExtendTheWait() {
        val limiter = Submissions.RateLimiter(8_000L)
        assertTrue(limiter.allow("a", 0L))
        // 7,999 ms is 1 ms short of the interval, so "a" is refused, while "b" is counted
        // separately. The call at 8,000 passes, which shows the refusal did not restart the wait
        // (otherwise "a" would wait until 15,999).
        assertFalse(limiter.allow("a", 7_999L))
        assertTrue(limiter.allow("b", 7_999L))
        assertTrue(limiter.allow("a", 8_000L))
    }

    @Test
    fun satietyDecaysWithinItsBoundsAndAgeReads() {
        val h = Satiety.DECAY_MS
        // One point is lost for each whole DECAY_MS: h−1 keeps 8, 2h gives 6, and 100h stops at
        // MIN. When the third argument is earlier than the second, nothing decays.
        assertEquals(8, Satiety.at(8, 0L, h - 1))
        assertEquals(6, Satiety.at(8, 0L, 2 * h))
        assertEquals(Satiety.MIN, Satiety.at(8, 0L, 100 * h))
        assertEquals(8, Satiety.at(8, 10 * h, 0L))
        // The hunger threshold sits between 2 and 3.
        assertTrue(Satiety.isHungry(2))
        assertFalse(Satiety.isHungry(3))
        // Ages are whole units rounded down: 90 minutes reads as 1 hour, 3,000 minutes (50 h) as 2
        // days, and a negative age as just born.
        assertEquals("剛出生", Satiety.ageText(1_000L, 0L))
        assertEquals("1 小時", Satiety.ageText(0L, 90 * 60_000L))
        assertEquals("2 天", Satiety.ageText(0L, 3000 * 60_000L))
    }

    @Test
    fun lightFollowsTheHourUnlessPinnedAndSettingsWrap() {
        // AUTO gives 0 at 2 o'clock and for a negative hour, 1 at noon, and 0.5 at 5.75 and at
        // 18.75. DAY and NIGHT ignore the hour.
        assertEquals(0f, DayNight.light(DayNight.Mode.AUTO, 2f), 0f)
        assertEquals(0.5f, DayNight.light(DayNight.Mode.AUTO, 5.75f), 0.001f)
        assertEquals(1f, DayNight.light(DayNight.Mode.AUTO, 12f), 0f)
        assertEquals(0.5f, DayNight.light(DayNight.Mode.AUTO, 18.75f), 0.001f)
        assertEquals(0f, DayNight.light(DayNight.Mode.AUTO, -1f), 0f)
        assertEquals(1f, DayNight.light(DayNight.Mode.DAY, 2f), 0f)
        assertEquals(0f, DayNight.light(DayNight.Mode.NIGHT, 12f), 0f)
        // next() wraps from the last value back to the first.
        assertEquals(DayNight.Mode.AUTO, DayNight.Mode.NIGHT.next())
        assertEquals(Theme.REEF, Theme.WRECK.next())
    }

    @Test
    fun scenesAreTheSameForTheSameSeedAndTheme() {
        // This needs scenes to compare equal by value, not by identity.
        assertEquals(scene, SceneGenerator.generate(5L, Theme.REEF))
        assertEquals(Theme.KELP, SceneGenerator.generate(5L, Theme.KELP).theme)
        val r = Rng(0L)
        // The upper bound of int is exclusive: int(3, 6) gives 3 to 5.
        repeat(100) { assertTrue(r.int(3, 6) in 3..5) }
    }

    @Test
    fun feedingHasACooldownAndDropsACarriedSpecial() {
        val tank = Tank(scene, 1L)
        assertTrue(tank.feed())
        // A feed right after another is refused and drops no more food. One feed puts 4 items in
        // the tank.
        assertFalse(tank.feed())
        assertEquals(4, tank.food.size)
        tank.hand.specials = 1
        tank.update(0.4f)
        val before = tank.food.count { it.special }
        tank.feed()
        assertEquals(before + 1, tank.food.count { it.special })
        assertEquals(0, tank.hand.specials)
    }

    @Test
    fun thePointedCreatureIsTheMostCentralAndFloorDwellersSitOnTheFloor() {
        val tank = Tank(scene, 2L)
        val a = tank.add(CreatureType.FISH, 200f, 100f).apply { x = 500f; y = 500f }
        val b = tank.add(CreatureType.FISH, 200f, 100f).apply { x = 560f; y = 500f }
        // The fish are 200 wide at x 500 and 560. From 510, fish a is 10 away and b is 50, so a is
        // picked. From 550 it is the other way round. Going 60 below a's centre leaves the hit
        // area of a 100-high fish, so nothing is picked.
        assertSame(a, tank.creatureAt(510f, 500f))
        assertSame(b, tank.creatureAt(550f, 500f))
        assertNull(tank.creatureAt(500f, 560f))
        val star = tank.add(CreatureType.STARFISH, 100f, 100f)
        // A starfish is placed with its y 40 above surfaceY at its x.
        assertEquals(tank.surfaceY(star.x) + 40f, star.y, 0.01f)
        val fish = tank.add(CreatureType.FISH, 190f, 95f)
        val (low, high) = tank.yRange(fish)
        assertTrue(fish.y in low..high)
    }

    @Test
    fun growthIsClampedAndTheHandStaysInTheField() {
        val c = Tank(scene, 3L).add(CreatureType.FISH, 100f, 50f)
        // A factor of 5 is clamped to MAX_GROW times the base width of 100. A factor of 0.2 leaves
        // the width at that base.
        c.applyGrow(5f)
        assertEquals(Creature.MAX_GROW * 100f, c.width, 0.01f)
        c.applyGrow(0.2f)
        assertEquals(100f, c.width, 0.01f)
        assertEquals("無名魚", c.displayName)
        val hand = Hand()
        // 100 steps of 0.1 s with direction (1, −1) push the hand past both edges, and it stops at
        // x 1920 and y 0.
        repeat(100) { hand.update(0.1f, 1f, -1f) }
        assertEquals(1920f, hand.x, 0f)
        assertEquals(0f, hand.y, 0f)
        hand.toggleMode()
        assertEquals(HandMode.SHOO, hand.mode)
    }
}
