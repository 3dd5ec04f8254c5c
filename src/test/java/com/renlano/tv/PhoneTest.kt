/*
 * Exercises the phone side over HTTP against a running TvHost: sending a drawing, listing and
 * exporting it, templates, the archive, restore and delete actions, and refused requests. Each
 * test builds a fresh TvHost and exits it afterward, and send() adds the current key to every POST
 * body.
 */
package com.renlano.tv

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reef.core.CreatureType

/** The phone's jobs, over HTTP on loopback against the running TV. */
@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var tv: TvHost

    @After
    fun stop() = tv.exit()

    private fun send(path: String, body: JSONObject) = json(path, "POST", body.put("k", tv.game.key))

    /**
     * A drawing encoded as a PNG data URL, the form the png field takes.
     */
    private fun png(w: Int, h: Int) = "data:image/png;base64," + Base64.getEncoder().encodeToString(drawing(w, h, margin = 100))

    @Test
    fun aDrawingSwimsInIsListedAndComesBackAsPictures() {
        // A stored crab with the same name puts the new one second in the export zip, named with a
        // _2 suffix.
        CreatureStore(context).add(CreatureStore.Entry("0000000000aa", "crab", "小蟹", 10, 10, 1L), drawing(10, 10))
        tv = TvHost(context)
        assertTrue(String(http("/").second).contains("/api/creature"))
        val sent = send("/api/creature", JSONObject().put("type", "crab").put("name", "小蟹").put("png", png(120, 60)))
        assertTrue(sent.toString(), sent.getBoolean("ok"))
        // Arrival goes through the server's inbox and later frames, so the test waits for it.
        val crab = tv.waitFor { tv.game.tank.creatures.firstOrNull { it.name == "小蟹" } }
        assertEquals(CreatureType.CRAB, crab.type)
        // 170 is the crab's size on its longer side, since this picture is wider than high.
        assertEquals(170f, crab.width, 0.01f)

        val item = json("/api/mine?k=" + tv.game.key).getJSONArray("items").getJSONObject(0)
        val id = item.getString("id")
        assertEquals("crab", item.getString("type"))
        assertEquals("小蟹", item.getString("name"))
        val stored = tv.game.creatureStore.pngOf(id)
        // The image route and the single export both return the stored bytes unchanged.
        assertArrayEquals(stored, http("/api/img/$id?k=" + tv.game.key).second)
        assertArrayEquals(stored, http("/api/export/$id?k=" + tv.game.key).second)
        val zip = ZipInputStream(ByteArrayInputStream(http("/api/export.zip?k=" + tv.game.key).second))
        assertEquals("小蟹.png", zip.nextEntry.name)
        assertEquals("小蟹_2.png", zip.nextEntry.name)
        assertArrayEquals(stored, zip.readBytes())
    }

    @Test
    fun aTemplateArrives() {
        tv = TvHost(context)
        // The template picture can be fetched for a seed before it is sent to the tank.
        val (status, picture) = http("/api/template/whale.png?k=" + tv.game.key + "&s=7")
        assertEquals(200, status)
        assertTrue(picture.size > 100)
        assertTrue(send("/api/template", JSONObject().put("type", "whale").put("name", "大藍").put("seed", 7)).getBoolean("ok"))
        val whale = tv.waitFor { tv.game.tank.creatures.firstOrNull { it.name == "大藍" } }
        assertEquals(CreatureType.WHALE, whale.type)
        // A template counts as a stored drawing too.
        assertEquals(1, tv.game.creatureStore.count())
    }

    @Test
    fun archiveRestoreAndDeleteActOnTheTankAndTheStore() {
        val id = "0123456789ab"
        CreatureStore(context).add(CreatureStore.Entry(id, "fish", "小魚", 120, 60, 1L), drawing(120, 60))
        tv = TvHost(context)
        val game = tv.game
        fun act(action: String) = assertTrue(send("/api/mine/action", JSONObject().put("id", id).put("action", action)).getBoolean("ok"))

        val fish = tv.waitFor { game.creatureOf(id) }
        // Satiety and growth set before archiving must survive the round trip to restore.
        tv.onRender { fish.satietyBase = 3; fish.applyGrow(1.4f) }
        act("archive")
        tv.waitFor { game.creatureStore.get(id)?.takeIf { it.archived } }
        assertNull(tv.onRender { game.creatureOf(id) })
        // Archiving keeps the state, only flagged as removed.
        assertTrue(game.stateStore.get(id)!!.removed)

        act("restore")
        val back = tv.waitFor { game.creatureOf(id) }
        assertEquals(3, back.satietyBase)
        assertEquals(1.4f, back.grow, 0.001f)
        assertFalse(game.creatureStore.get(id)!!.archived)
        assertFalse(game.stateStore.get(id)!!.removed)

        act("delete")
        // Delete clears the store entry, the tank creature and the state alike.
        tv.waitFor { game.creatureStore.get(id) == null }
        assertNull(tv.onRender { game.creatureOf(id) })
        assertNull(game.stateStore.get(id))
    }

    @Test
    fun refusedSends() {
        tv = TvHost(context)
        val wrongKey = json("/api/creature", "POST", JSONObject().put("k", "zzzzzzzz").put("type", "fish").put("png", png(120, 60)))
        assertEquals("金鑰不對，請重新掃描電視上的 QR code", wrongKey.getString("error"))
        assertEquals(403, http("/api/mine?k=zzzzzzzz").first)
        // A name that decodes to a path outside the picture files is not found.
        assertEquals(404, http("/api/img/..%2Fstate.json?k=" + tv.game.key).first)
        assertEquals("指令不正確", send("/api/mine/action", JSONObject().put("id", "0123456789ab").put("action", "eat")).getString("error"))
        // Deleting an id that is not in the store answers 404 rather than a JSON error.
        assertEquals(404, http("/api/mine/action", "POST", JSONObject().put("k", tv.game.key).put("id", "0123456789ab").put("action", "delete").toString()).first)
        assertEquals("請先選一種生物", send("/api/creature", JSONObject().put("type", "dragon").put("png", png(120, 60))).getString("error"))
        assertEquals("沒有這種生物", send("/api/template", JSONObject().put("type", "dragon")).getString("error"))
        // Too little ink is refused.
        assertEquals("畫得太少了，再多畫一點吧", send("/api/creature", JSONObject().put("type", "fish").put("png", png(5, 5))).getString("error"))
        // A further send this soon after the others is refused as too quick.
        assertEquals("太快了，休息幾秒再送一隻", send("/api/creature", JSONObject().put("type", "fish").put("png", png(120, 60))).getString("error"))
        // None of the refused sends stored anything.
        assertEquals(0, tv.game.creatureStore.count())
    }
}
