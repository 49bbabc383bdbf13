/*
 * Asks the server which pages link to a document and lists them in a dialog; tapping one passes
 * its source path and zero-based page to open.
 */
package de.sydaro.pdfstift

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray

/** Liste der Seiten, die auf dieses Dokument verweisen — Tipp öffnet die Quelle dort. */
suspend fun backlinks(path: String, a: Activity, open: (String, Int) -> Unit) {
    // Any failure ends in a toast, and a reply without a "links" array counts as empty.
    val list = try { Api.get("backlinks", mapOf("path" to path)).optJSONArray("links") ?: JSONArray() }
               catch (e: Exception) { return Ui.toast(a, "Geht nur mit Internetverbindung.") }
    if (list.length() == 0) return Ui.alert(a, "Verweise auf diese PDF", "Bisher verweist keine andere Seite hierher.")
    val items = (0 until list.length()).map { list.getJSONObject(it) }
    // For example, from "a/b.pdf" with page 0 the label reads "b – Seite 1", followed by up to 60
    // characters of the link text.
    val labels = items.map {
        "${it.optString("from").substringAfterLast('/').removeSuffix(".pdf")} – Seite ${it.optInt("page") + 1}\n" +
        it.optString("text").take(60)
    }.toTypedArray()
    AlertDialog.Builder(a).setTitle("Verweise auf diese PDF").setItems(labels) { _, i ->
        open(items[i].optString("from"), items[i].optInt("page"))
    }.setNegativeButton("Schließen", null).show()
}
