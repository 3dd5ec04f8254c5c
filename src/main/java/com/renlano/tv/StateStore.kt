/*
 * Keeps a key-to-Entry map in memory, filled once from state.json at construction and written back
 * whole only through saveIfDirty. put, remove and clearResidents mark the map dirty only when they
 * change it, so saveIfDirty skips the write when nothing changed. Every access is synchronized on
 * the store.
 */
package com.renlano.tv

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Persistent creature state, kept in state.json in the app's files
 * directory. A file that cannot be parsed leaves the store empty.
 */
class StateStore(context: Context) {
    class Entry(
        var satietyBase: Int,
        var stamp: Long,
        var born: Long,
        var name: String,       // "" if unnamed
        var removed: Boolean = false,
        var grow: Float = 1f,
    )

    private val file = File(context.filesDir, "state.json")
    private val map = HashMap<String, Entry>()
    private var dirty = false

    init { load() }

    @Synchronized
    private fun load() {
        if (!file.exists()) return
        // One malformed entry throws, and the catch drops every entry already loaded.
        try {
            val o = JSONObject(file.readText())
            for (k in o.keys()) {
                val j = o.getJSONObject(k)
                // sat, stamp and born are required; a missing name reads as "", removed as false
                // and grow as 1.
                map[k] = Entry(
                    j.getInt("sat"), j.getLong("stamp"), j.getLong("born"),
                    j.optString("name"), j.optBoolean("removed"),
                    j.optDouble("grow", 1.0).toFloat()
                )
            }
        } catch (e: Exception) { map.clear() }
    }

    @Synchronized fun get(key: String): Entry? = map[key]
    @Synchronized fun put(key: String, s: Entry) { map[key] = s; dirty = true }
    @Synchronized fun remove(key: String) { if (map.remove(key) != null) dirty = true }

    // Resident entries are the short keys starting with "r".
    @Synchronized
    fun clearResidents() {
        // For example, "r7" is removed while "rabbit" (six characters) and "x1" are kept.
        if (map.keys.removeAll { it.startsWith("r") && it.length < 6 }) dirty = true
    }

    @Synchronized
    fun saveIfDirty() {
        if (!dirty) return
        val o = JSONObject()
        for ((k, s) in map) o.put(k, JSONObject()
            .put("sat", s.satietyBase).put("stamp", s.stamp).put("born", s.born)
            .put("name", s.name).put("removed", s.removed).put("grow", s.grow))
        // Replaces the whole file; dirty is cleared only after the write returns, so a failed
        // write leaves it set.
        file.writeText(o.toString())
        dirty = false
    }
}
