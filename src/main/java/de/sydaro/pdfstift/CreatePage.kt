/*
 * Creates a notebook page on the server. If the call fails with anything other than an API error,
 * it records the page locally as pending instead. Either way, a template for the chosen kind is
 * stored as strokes with a starting camera, the book list is refreshed, and the board opens. The
 * second element of tp is the fallback title and the third is the background.
 */
package de.sydaro.pdfstift

import kotlin.math.min

import org.json.JSONObject

    internal suspend fun MainActivity.createPage(
        title: String, nb: String, sec: String,
        tp: Triple<String, String, String>, kind: String
    ) {
        try {
            val name = title.ifBlank { tp.second }
            val body = JSONObject().put("kind", "page").put("nb", nb)
                .put("sec", sec).put("title", name).put("bg", tp.third)
            val j = Api.post("nbnew", body)
            val path = j.getString("path")
            val tpl = Notebook.template(kind, 0.0, 0.0, name)
            if (tpl.isNotEmpty()) {
                Store.addStrokes(path, tpl)
                // The scale fits 860 units into the screen width in dp minus 60, capped at 1.2. A
                // 400 dp screen gives 0.395, stored with both offsets at -30/scale, about -75.9.
                val minS = min(1.2, (resources.displayMetrics.widthPixels / resources.displayMetrics.density - 60) / 860.0)
                Store.prefs().edit().putString("cam:$path", "${-30 / minS}|${-30 / minS}|$minS").apply()
            }
            books = Notebook.books(this)
            render()
            startBoard(path, name)
        } catch (e: Api.ApiError) {
            Ui.toast(this, e.message ?: "Nicht angelegt.")
        } catch (e: Exception) { // offline – lokal vormerken
            val name = title.ifBlank { tp.second }
            val path = Notebook.addPendingPage(this, nb, sec, name, tp.third)
            val tpl = Notebook.template(kind, 0.0, 0.0, name)
            if (tpl.isNotEmpty()) {
                Store.addStrokes(path, tpl)
                val minS = min(1.2, (resources.displayMetrics.widthPixels / resources.displayMetrics.density - 60) / 860.0)
                Store.prefs().edit().putString("cam:$path", "${-30 / minS}|${-30 / minS}|$minS").apply()
            }
            Store.prefs().edit().putString("bg:$path", tp.third).apply()
            books = Notebook.cachedBooks(this)
            render()
            Ui.toast(this, "Offline angelegt – wird übertragen, sobald wieder Internet da ist.", true)
            startBoard(path, name)
        }
    }
