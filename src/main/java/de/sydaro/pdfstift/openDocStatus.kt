package de.sydaro.pdfstift

/** Notizen holen und den Status anzeigen. */
suspend fun openDocStatus(p: String, viewer: ViewerActivity) {
    // Any exception from pulling notes shows "Offline" and is not rethrown.
    try {
        Store.pullNotes(p)
        viewer.statusV.text = "Gespeichert"
    } catch (_: Exception) {
        viewer.statusV.text = "Offline"
    }
}
