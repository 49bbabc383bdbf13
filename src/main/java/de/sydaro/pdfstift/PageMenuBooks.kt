package de.sydaro.pdfstift

import org.json.JSONArray
import org.json.JSONObject

/** Aus dem Seitenmenü: schickt die neue Reihenfolge an den Server und lädt die Hefte neu. */
suspend fun pageMenuBooks(paths: List<String>, activity: MainActivity) {
    try {
        // Same request as the book-order path, so the server holds the order and the notebooks are
        // reloaded afterwards.
        Api.post("nborder", JSONObject().put("paths", JSONArray(paths)))
        activity.books = Notebook.books(activity)
        activity.render()
    } catch (e: Exception) {
        Ui.toast(activity, "Geht nur mit Internetverbindung.")
    }
}
