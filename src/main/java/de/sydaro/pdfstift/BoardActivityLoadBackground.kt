package de.sydaro.pdfstift

/** Seitenhintergrund und Notizen laden; ist ein Fokus-Strich übergeben, wird die Ansicht
 *  auf dessen Box ausgerichtet.
 */
suspend fun BoardActivity.loadBoardBackground(path: String) {
    // Seitenformat aus den Board-Metadaten, in den Einstellungen gemerkt
    try {
        // Falls back to "dots" when the metadata has no bg value; any failure keeps the current
        // background.
        val d = Api.get("nbmeta", mapOf("path" to path))
        view.bg = d.optString("bg", "dots")
        // Stored under one key per board path, e.g. "bg:/a/b".
        Store.prefs().edit().putString("bg:$path", view.bg).apply()
        view.invalidate()
    } catch (e: Exception) {
    }
    // Notizen nachziehen; schlägt das fehl, gilt die Seite als offline
    try {
        Store.pullNotes(path)
        statusV.text = "Gespeichert"
    } catch (e: Exception) {
        statusV.text = "Offline"
    }
    // Runs after the notes pull so the focused stroke can be found; post delays focusing until the
    // view's queued work runs.
    intent.getStringExtra("focus")?.let { view.doc?.strokes?.get(it) }?.let { f ->
        view.post { view.focusBox(view.worldBoxOf(f)) }
    }
}
