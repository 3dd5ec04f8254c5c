/*
 * Starts a TvHost and checks that the status endpoint reports keyOk as true for the game's own key
 * and false for any other key.
 */
package com.renlano.tv

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theStartedTvAnswersStatusForItsKeyOnly() {
        val tv = TvHost(RuntimeEnvironment.getApplication())
        try {
            assertTrue(json("/api/status?k=" + tv.game.key).getBoolean("keyOk"))
            assertFalse(json("/api/status?k=abcdefgh").getBoolean("keyOk"))
        } finally {
            tv.exit()
        }
    }
}
