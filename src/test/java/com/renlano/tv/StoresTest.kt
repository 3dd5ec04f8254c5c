/*
 * Checks what the TV keeps on disk: StateStore saving and clearing residents, the CreatureStore
 * index and its archive times, and ImageProcessor cropping, scaling and refusing pictures.
 */
package com.renlano.tv

import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the TV keeps on disk, and how it takes a phone's picture. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stateIsSavedWhenChangedAndResidentsClearApart() {
        StateStore(context).apply {
            put("r3", StateStore.Entry(5, 10L, 20L, ""))
            put("rabbit", StateStore.Entry(6, 11L, 21L, "兔", removed = true, grow = 1.2f))
            // clearResidents drops the resident key r3 and keeps the drawing's entry.
            clearResidents()
            saveIfDirty()
        }
        val again = StateStore(context)
        assertNull(again.get("r3"))
        val kept = again.get("rabbit")!!
        assertEquals(6, kept.satietyBase)
        assertTrue(kept.removed)
        assertEquals(1.2f, kept.grow, 0.001f)

        // An unreadable state file loads as empty instead of failing.
        File(context.filesDir, "state.json").writeText("{not json")
        assertNull(StateStore(context).get("rabbit"))
    }

    @Test
    fun theCollectionDropsLinesWithoutAPictureAndArchivesWithATime() {
        val store = CreatureStore(context)
        store.add(CreatureStore.Entry("aaaaaaaaaaaa", "fish", "一", 10, 10, 1L), drawing(10, 10))
        store.add(CreatureStore.Entry("bbbbbbbbbbbb", "crab", "二", 10, 10, 2L), drawing(10, 10))
        // An index line whose picture file is gone is skipped on load.
        File(context.filesDir, "creatures/bbbbbbbbbbbb.png").delete()
        assertEquals(listOf("aaaaaaaaaaaa"), store.load().map { it.id })

        store.setArchived("aaaaaaaaaaaa", true)
        // Archiving stamps a time, and unarchiving resets it to 0.
        assertTrue(store.get("aaaaaaaaaaaa")!!.archivedAt > 0)
        store.setArchived("aaaaaaaaaaaa", false)
        assertEquals(0L, store.get("aaaaaaaaaaaa")!!.archivedAt)
        val index = File(context.filesDir, "creatures/index.json")
        // An entry appended by hand without a picture is dropped, and later adds still list only
        // the real entries.
        index.writeText(index.readText().dropLast(1) + ",{\"id\":\"dddddddddddd\",\"type\":\"fish\"}]")
        store.add(CreatureStore.Entry("eeeeeeeeeeee", "fish", "三", 10, 10, 4L), drawing(10, 10))
        assertEquals(listOf("aaaaaaaaaaaa", "eeeeeeeeeeee"), store.load().map { it.id })
        store.clear()
        assertEquals(0, store.count())
        // After clear, adding again works on the empty store.
        store.add(CreatureStore.Entry("cccccccccccc", "fish", "", 10, 10, 3L), drawing(10, 10))
        assertNotNull(store.get("cccccccccccc"))
    }

    @Test
    fun aPictureIsCroppedToItsInkAndScaledOrRefused() {
        val small = ImageProcessor.process(drawing(100, 40, margin = 50))
        // A 100×40 drawing comes out 112×52.
        assertEquals(112, small.width)
        assertEquals(52, small.height)
        val big = ImageProcessor.process(drawing(900, 300, margin = 10))
        // A 900-wide drawing is scaled down to 256 wide, and its PNG decodes to the reported
        // height.
        assertEquals(256, big.width)
        val decoded = BitmapFactory.decodeByteArray(big.png, 0, big.png.size)
        assertEquals(big.height, decoded.height)

        fun refusal(raw: ByteArray) = try { ImageProcessor.process(raw); null } catch (r: ImageProcessor.Rejected) { r.reason }
        // A picture over 1200 wide is refused as too big.
        assertEquals("圖片太大", refusal(drawing(1201, 10)))
        // A 10×11 drawing is refused as too small and 10×12 is accepted, so the limit lies between
        // the two.
        assertEquals("畫得太少了，再多畫一點吧", refusal(drawing(10, 11, margin = 40)))
        assertFalse(refusal(drawing(10, 12, margin = 40)) != null)
    }
}
