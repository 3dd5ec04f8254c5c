/*
 * Starts TvHost on stores prepared on disk and checks the tank it builds: the six residents, plus
 * kept drawings that are neither archived nor removed. It also checks that state survives an exit
 * and relaunch.
 */
package com.renlano.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reef.core.CreatureType

/** The TV screen: who lives in the reef, and what it keeps across launches. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theReefStartsWithResidentsAndTheKeptDrawings() {
        val store = CreatureStore(context)
        store.add(CreatureStore.Entry("aaaaaaaaaaaa", "seahorse", "小馬", 60, 120, 5L), drawing(60, 120))
        store.add(CreatureStore.Entry("bbbbbbbbbbbb", "fish", "收起來", 120, 60, 6L, archived = true), drawing(120, 60))
        store.add(CreatureStore.Entry("cccccccccccc", "fish", "被拿走", 120, 60, 7L), drawing(120, 60))
        // A saved state flagged removed keeps this drawing out, even though the store lists it as
        // unarchived.
        StateStore(context).apply { put("cccccccccccc", StateStore.Entry(8, 7L, 7L, "被拿走", removed = true)); saveIfDirty() }
        val tv = TvHost(context)
        try {
            tv.onRender {
                val game = tv.game
                // Six residents plus the one drawing that is neither archived nor removed.
                assertEquals(7, game.tank.creatures.size)
                for (i in 0..5) assertNotNull(game.creatureOf("r$i"))
                val seahorse = game.creatureOf("aaaaaaaaaaaa")!!
                assertEquals(CreatureType.SEAHORSE, seahorse.type)
                assertEquals("小馬", seahorse.name)
                assertEquals(5L, seahorse.born)
                // A 60×120 picture is taller than wide, so the height takes the seahorse's size
                // and the width is half of it.
                assertEquals(190f, seahorse.height, 0.01f)
                assertEquals(95f, seahorse.width, 1f)
                assertNull(game.creatureOf("bbbbbbbbbbbb"))
                assertNull(game.creatureOf("cccccccccccc"))
            }
        } finally {
            tv.exit()
        }
    }

    @Test
    fun satietyAndGrowthComeBackAfterARelaunch() {
        val first = TvHost(context)
        val stamp = System.currentTimeMillis() - 60_000
        first.onRender {
            // Resident r1's state is changed in the first run and must come back in the second.
            first.game.creatureOf("r1")!!.apply { satietyBase = 3; satietyStamp = stamp; born = 42L; applyGrow(1.6f) }
        }
        first.exit()

        val second = TvHost(context)
        try {
            second.onRender {
                val fish = second.game.creatureOf("r1")!!
                assertEquals(3, fish.satietyBase)
                assertEquals(stamp, fish.satietyStamp)
                assertEquals(42L, fish.born)
                assertEquals(1.6f, fish.grow, 0.001f)
                // The width follows the restored growth.
                assertEquals(fish.baseWidth * 1.6f, fish.width, 0.01f)
                assertNotNull(second.game.creatureOf("r0"))
            }
        } finally {
            second.exit()
        }
    }
}
