/*
 * Drives the remote through TvHost.press and checks hand movement, feeding, shooing, carrying and
 * every menu line. TvHost.onRender reads or sets game state, and the resident starfish serves
 * wherever a creature must stay in place.
 */
package com.renlano.tv

import com.badlogic.gdx.Input.Keys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reef.core.DayNight
import reef.core.HandMode
import reef.core.Theme

/** The TV remote, driven through the game's own InputProcessor as the start drives it. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var tv: TvHost
    private val game get() = tv.game
    private val hand get() = game.tank.hand
    /** The resident starfish, "r4": it never swims off. */
    private val starfish get() = game.creatureOf("r4")!!

    @After
    fun stop() = tv.exit()

    @Test
    fun theHandMovesWhileRightIsHeld() {
        tv = TvHost(context)
        val x = tv.onRender { hand.x }
        tv.press(Keys.RIGHT, 1f)
        // Held for a second, RIGHT moves the hand more than 100 units.
        assertTrue(tv.onRender { hand.x } > x + 100f)
    }

    @Test
    fun okFeedsInFeedModeAndShoosAfterMenu() {
        tv = TvHost(context)
        // With the hand in the top left corner, OK in feed mode drops four food.
        tv.onRender { hand.x = 5f; hand.y = 1075f }
        tv.press(Keys.CENTER)
        assertEquals(4, tv.onRender { game.tank.food.size })

        // Shooing: the starfish, just beyond the hand's reach, is scared only by a pulse.
        val reach = 240f + (1f - starfish.bold) * 200f
        // The hand goes 1.35 reaches away on the side nearer the middle, so it stays on screen.
        tv.onRender { hand.x = starfish.x + (if (starfish.x < 960f) 1.35f else -1.35f) * reach; hand.y = starfish.y }
        tv.press(Keys.MENU)
        assertEquals(HandMode.SHOO, tv.onRender { hand.mode })
        Thread.sleep(300)
        // The hand alone does not scare it.
        assertTrue(tv.onRender { starfish.scare } < 0.1f)
        tv.press(Keys.ENTER)
        Thread.sleep(300)
        // The pulse does, and it adds no food.
        assertTrue(tv.onRender { starfish.scare } > 0.5f)
        assertEquals(4, tv.onRender { game.tank.food.size })
    }

    @Test
    fun okCarriesACreatureAndPutsItDown() {
        tv = TvHost(context)
        tv.onRender { hand.x = starfish.x; hand.y = starfish.y }
        // Pointing shows its tag first, proving that the hand is over it.
        tv.waitFor { game.tags.firstOrNull { it.creature === starfish } }
        tv.press(Keys.CENTER)
        assertTrue(tv.onRender { starfish.held })
        tv.onRender { hand.x = 700f; hand.y = 800f }
        // The carried creature tracks the hand.
        tv.waitFor { starfish.takeIf { it.x == 700f && it.y == 800f } }
        tv.press(Keys.CENTER)
        tv.onRender {
            assertFalse(starfish.held)
            // A starfish is put down on the floor with 40% of its height above the surface, and no
            // food is dropped.
            assertEquals(game.tank.surfaceY(700f) + starfish.height * 0.4f, starfish.y, 0.01f)
            assertTrue(game.tank.food.isEmpty())
        }
    }

    @Test
    fun eachSettingsLineDoesWhatItSays() {
        val id = "00000000000d"
        CreatureStore(context).add(CreatureStore.Entry(id, "fish", "小魚", 120, 60, 1L), drawing(120, 60))
        tv = TvHost(context)
        // BACK opens the menu on its first line, where OK moves the day mode from AUTO to DAY.
        tv.press(Keys.BACK)
        val y = tv.onRender { hand.y }
        tv.press(Keys.CENTER)
        assertEquals(DayNight.Mode.DAY, game.dayMode)
        tv.press(Keys.DOWN)
        tv.press(Keys.CENTER)
        tv.onRender {
            // The new KELP tank keeps the hand's height, the residents and the kept drawing.
            assertEquals(y, hand.y, 0.01f)
            assertEquals(Theme.KELP, game.tank.scene.theme)
            assertNotNull(game.creatureOf("r0"))
            assertNotNull(game.creatureOf(id))
        }
        tv.press(Keys.DOWN)
        tv.press(Keys.CENTER)
        assertFalse(game.soundBank.musicOn)
        tv.press(Keys.DOWN)
        tv.press(Keys.CENTER)
        assertFalse(game.soundBank.sfxOn)
        tv.press(Keys.DOWN)
        tv.press(Keys.CENTER)
        // Clear all removes the drawing from the tank, the state and the store.
        tv.onRender {
            assertNull(game.creatureOf(id))
            assertNull(game.stateStore.get(id))
            assertEquals(0, game.creatureStore.count())
        }
        // UP from the last line lands on the sound line and turns it back on.
        tv.press(Keys.UP)
        tv.press(Keys.CENTER)
        assertTrue(game.soundBank.sfxOn)
        tv.press(Keys.BACK)
        // After BACK closes the menu, OK feeds again.
        tv.onRender { hand.x = 5f; hand.y = 1075f }
        tv.press(Keys.CENTER)
        assertEquals(4, tv.onRender { game.tank.food.size })
    }
}
