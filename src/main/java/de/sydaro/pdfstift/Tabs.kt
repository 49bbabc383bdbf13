/*
 * Stores two path lists as JSON arrays in preferences. "tabs" holds at most 8 entries in insertion
 * order and drops the oldest. "recent" holds at most 12 and puts the newest first.
 */
package de.sydaro.pdfstift

import org.json.JSONArray

object Tabs {
    /**
     * A missing or unreadable entry yields an empty list.
     */
    private fun load(key: String): MutableList<String> = try {
        val a = JSONArray(Store.prefs().getString(key, "[]")); (0 until a.length()).map { a.getString(it) }.toMutableList()
    } catch (e: Exception) { mutableListOf() }
    private fun save(key: String, l: List<String>) =
        Store.prefs().edit().putString(key, JSONArray(l).toString()).apply()

    fun list(): List<String> = load("tabs")
    fun add(p: String) {
        val l = load("tabs"); if (!l.contains(p)) { l.add(p); if (l.size > 8) l.removeAt(0); save("tabs", l) }
        // Reopening a path moves it to the front instead of duplicating it.
        val r = load("recent"); r.remove(p); r.add(0, p); save("recent", r.take(12))
    }
    fun remove(p: String): List<String> { val l = load("tabs"); l.remove(p); save("tabs", l); return l }
    fun recent(): List<String> = load("recent")
}
