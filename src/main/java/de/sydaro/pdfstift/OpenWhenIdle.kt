package de.sydaro.pdfstift

import kotlinx.coroutines.delay

/** Wartet, bis Burn mit der Datei fertig ist, und öffnet sie dann – die lokale
 *  Fassung, falls vorhanden, sonst den Eintrag aus der aktuellen Bibliothek
 *  (oder die Datei wie übergeben, wenn sie dort nicht gelistet ist). */
suspend fun openWhenIdle(file: LibFile, progress: Ui.Progress, activity: MainActivity) {
    // Polls every 300 ms until Burn no longer reports this path busy.
    while (Burn.isBusy(file.path)) delay(300)
    progress.close()
    // A missing library or unlisted path leaves fresh null, so the passed file is opened.
    val fresh = activity.lib?.let { lib -> Store.files(lib).find { it.path == file.path } }
    if (Store.hasLocal(file.path)) activity.startViewer(file.path, activity.openPage)
    else activity.open(fresh ?: file)
}
