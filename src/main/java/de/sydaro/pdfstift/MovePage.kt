package de.sydaro.pdfstift

import org.json.JSONObject

/** Seitenmenü „Verschieben": speichert erst alles, verschiebt das Heft in den
 *  gewählten Abschnitt und nimmt den cam:-Eintrag zum neuen Pfad mit. */
suspend fun movePage(
    path: String,
    secs: ArrayList<Pair<String, String>>,
    k: Int,
    activity: MainActivity,
) {
    try {
        // Pending local edits are saved before the notebook moves on the server.
        Store.flush()
        // k must index secs; out of range, it throws and shows the offline toast.
        val r = Api.post("nbmove", JSONObject().put("path", path)
            .put("to", secs[k].first))
        // cam: entries are keyed by path, so the entry is re-keyed to the path the server returns.
        val newPath = r.getString("path")
        Store.prefs().getString("cam:$path", null)?.let {
            Store.prefs().edit().putString("cam:$newPath", it).remove("cam:$path").apply()
        }
        activity.books = Notebook.books(activity)
        activity.render()
        Ui.toast(activity, "Verschoben nach „${secs[k].second}“.")
    } catch (e: Exception) { Ui.toast(activity, "Geht nur mit Internetverbindung.") }
}
