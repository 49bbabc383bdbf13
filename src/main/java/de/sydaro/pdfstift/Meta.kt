package de.sydaro.pdfstift

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schlagwörter der PDFs und die Merkliste (gemerkte Seiten), auf dem Server unter "meta":
 * {docs: {pfad: {tags: [...]}}, marks: [{path, page, title}]}. Lokal zwischengespeichert,
 * damit beides schon vor der ersten Antwort des Servers da ist.
 */
object Meta {
    class Mark(val path: String, val page: Int, val title: String)

    private var all = JSONObject()
    /** Wird nach jeder Änderung aufgerufen (auch aus dem Hintergrund). */
    var onChange: () -> Unit = {}

    private fun cache() = File(Store.dir(), "meta.json")

    /** Beim Start: den zuletzt geholten Stand lesen. */
    fun load() {
        all = try { JSONObject(cache().readText()) } catch (_: Exception) { JSONObject() }
    }

    private fun keep(j: JSONObject) {
        all = j
        try { cache().writeText(j.toString()) } catch (_: Exception) {}
        onChange()
    }

    /** Stand vom Server holen; ohne Verbindung bleibt der zwischengespeicherte. */
    suspend fun refresh() {
        try { keep(Api.get("meta")) } catch (_: Exception) {}
    }

    fun tags(path: String): List<String> {
        val a = all.optJSONObject("docs")?.optJSONObject(path)?.optJSONArray("tags") ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
    }

    /** Alle Schlagwörter mit ihrer Häufigkeit, häufigste zuerst. */
    fun allTags(): List<Pair<String, Int>> {
        val docs = all.optJSONObject("docs") ?: return emptyList()
        val n = HashMap<String, Int>()
        for (p in docs.keys()) for (t in tags(p)) n[t] = (n[t] ?: 0) + 1
        return n.toList().sortedWith(compareBy({ -it.second }, { it.first.lowercase() }))
    }

    fun marks(): List<Mark> {
        val a = all.optJSONArray("marks") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { Mark(it.optString("path"), it.optInt("page"), it.optString("title")) }
    }

    fun isMarked(path: String, page: Int) = marks().any { it.path == path && it.page == page }

    /** Speichert die Schlagwörter einer PDF; null, wenn gespeichert, sonst die Meldung. */
    suspend fun setTags(path: String, tags: List<String>): String? =
        post(JSONObject().put("path", path).put("tags", JSONArray(tags))) { j ->
            val docs = j.optJSONObject("docs") ?: JSONObject().also { j.put("docs", it) }
            docs.put(path, (docs.optJSONObject(path) ?: JSONObject()).put("tags", JSONArray(tags)))
        }

    /** Seite merken (on) oder von der Merkliste nehmen; null, wenn gespeichert, sonst die Meldung. */
    suspend fun setMark(path: String, page: Int, title: String, on: Boolean): String? {
        val m = JSONObject().put("path", path).put("page", page).put("title", title)
        if (!on) m.put("remove", 1)
        return post(JSONObject().put("mark", m)) { j ->
            val old = j.optJSONArray("marks") ?: JSONArray()
            val next = JSONArray()
            for (i in 0 until old.length()) old.optJSONObject(i)?.let {
                if (it.optString("path") != path || it.optInt("page") != page) next.put(it) }
            if (on) next.put(JSONObject().put("path", path).put("page", page).put("title", title))
            j.put("marks", next)
        }
    }

    // Antwortet der Server mit dem ganzen Stand, gilt der; sonst wird die Änderung hier nachgezogen.
    private suspend fun post(body: JSONObject, apply: (JSONObject) -> Unit): String? = try {
        val r = Api.post("meta", body)
        keep(if (r.has("docs") || r.has("marks")) r else JSONObject(all.toString()).also(apply))
        null
    } catch (e: Api.ApiError) { e.message ?: "Nicht gespeichert."
    } catch (e: Exception) { "Keine Verbindung – nicht gespeichert." }
}
