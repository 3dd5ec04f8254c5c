package com.renlano.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Every drawing you've brought to life, across app launches. Each entry is the
 * scanned PNG (written whole) plus an index line of its kind, name, size, and
 * birth time.
 */
class CreatureStore(context: Context) {

    /**
     * mkdirs() runs once, at construction. clear() removes only the files inside, so the folder
     * stays in place for later writes.
     */
    private val dir = File(context.filesDir, "creatures").apply { mkdirs() }
    private val index = File(dir, "index.json")

    class Entry(
        val id: String,
        val type: String,
        val name: String,
        val width: Int,
        val height: Int,
        val born: Long,
        val archived: Boolean = false,
        /** When it was archived (0 = never archived). */
        val archivedAt: Long = 0,
    )

    @Synchronized
    fun load(): List<Entry> {
        if (!index.exists()) return emptyList()
        return try {
            val arr = JSONArray(index.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    // A malformed line, such as one missing a required field, is skipped alone, so
                    // the next save keeps every other creature.
                    val e = try {
                        val o = arr.getJSONObject(i)
                        Entry(
                            o.getString("id"),
                            o.getString("type"),
                            o.optString("name").takeIf { it.none { ch -> ch == '\uFFFD' } } ?: "",
                            o.getInt("w"),
                            o.getInt("h"),
                            o.getLong("born"),
                            archived = o.optBoolean("archived", false),
                            archivedAt = o.optLong("archivedAt", 0),
                        )
                    } catch (_: Exception) { continue }
                    // Index lines whose PNG is gone are left out. The next save rewrites the index
                    // without them.
                    if (File(dir, "${e.id}.png").exists()) add(e)
                }
            }
        } catch (e: Exception) {
            // An index that is not a JSON array at all yields an empty list. The next add() then
            // saves just its new entry.
            emptyList()
        }
    }

    @Synchronized
    fun get(id: String): Entry? = load().firstOrNull { it.id == id }

    @Synchronized
    fun count(): Int = load().size

    @Synchronized
    fun add(entry: Entry, png: ByteArray) {
        // The PNG is written before the index. If the write throws, no index line is added for it.
        File(dir, "${entry.id}.png").writeBytes(png)
        save(load() + entry)
    }

    /** Archive or un-archive a creature. */
    @Synchronized
    fun setArchived(id: String, archived: Boolean) {
        val now = System.currentTimeMillis()
        save(load().map {
            if (it.id == id) Entry(
                it.id, it.type, it.name, it.width, it.height, it.born,
                archived = archived,
                // Archiving stamps the current time; un-archiving clears it.
                archivedAt = if (archived) now else 0,
            ) else it
        })
    }

    @Synchronized
    fun remove(id: String) {
        File(dir, "$id.png").delete()
        save(load().filterNot { it.id == id })
    }

    /** Wipe this device's drawings, index included. */
    @Synchronized
    fun clear() {
        // index.json lives in this folder, so it is deleted too. load() then returns an empty
        // list.
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Not synchronized. readBytes throws if the PNG does not exist.
     */
    fun pngOf(id: String): ByteArray = File(dir, "$id.png").readBytes()

    private fun save(list: List<Entry>) {
        val arr = JSONArray()
        for (e in list) {
            arr.put(
                JSONObject()
                    .put("id", e.id).put("type", e.type).put("name", e.name)
                    .put("w", e.width).put("h", e.height).put("born", e.born)
                    .put("archived", e.archived).put("archivedAt", e.archivedAt)
            )
        }
        // Overwrites the whole index each time.
        index.writeText(arr.toString())
    }
}
