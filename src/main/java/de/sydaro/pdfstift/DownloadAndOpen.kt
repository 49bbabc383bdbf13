package de.sydaro.pdfstift

/** Lädt die PDF – mit Fortschrittsbalken – und öffnet sie. Scheitert der
 *  Download, wird die lokale Fassung geöffnet, falls es eine gibt. */
suspend fun downloadAndOpen(file: LibFile, progress: Ui.Progress, activity: MainActivity) {
    try {
        // A non-positive total falls back to the listed file size; progress updates are posted to
        // the UI thread.
        Api.download(file.path, Store.pdfFile(file.path)) { got, total ->
            activity.runOnUiThread { progress.set(got, if (total > 0) total else file.size) }
        }
        // Reached only after the download returns, so a failed download never marks the file
        // local.
        Store.markLocal(file.path, file.mtime, file.size)
        progress.close()
        activity.adapter.notifyDataSetChanged()
        activity.startViewer(file.path, activity.openPage)
    } catch (e: Exception) {
        progress.close()
        // Catches any exception, including failures while marking, refreshing or starting the
        // viewer.
        if (Store.hasLocal(file.path)) {
            Ui.toast(activity, "Offline – die gespeicherte Fassung wird geöffnet.")
            activity.startViewer(file.path, activity.openPage)
        } else {
            Ui.alert(activity, "Laden fehlgeschlagen", e.message ?: "Keine Verbindung.")
        }
    }
}
