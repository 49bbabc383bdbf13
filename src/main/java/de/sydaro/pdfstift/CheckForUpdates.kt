package de.sydaro.pdfstift

/** Bereits gefundenes Update starten, sonst danach suchen */
internal suspend fun MainActivity.checkForUpdates() {
    if (Updater.hasUpdate) Updater.start(this@checkForUpdates)
    else Updater.check(this@checkForUpdates, false)
}
