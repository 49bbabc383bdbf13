package de.sydaro.pdfstift

import org.json.JSONArray
import org.json.JSONObject

/** Schickt die neue Reihenfolge der Hefte an den Server und lädt die Liste neu. */
suspend fun orderBooks(paths: List<String>, activity: MainActivity) {
    try {
        // The server applies the order; the list is reloaded from it, not rearranged locally.
        Api.post("nborder", JSONObject().put("paths", JSONArray(paths)))
        activity.books = Notebook.books(activity)
        activity.render()
    } catch (e: Exception) {
        // Every failure, whether posting or reloading, shows only this offline toast.
        Ui.toast(activity, "Geht nur mit Internetverbindung.")
    }
}
