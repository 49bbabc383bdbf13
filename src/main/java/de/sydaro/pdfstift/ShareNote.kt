/*
 * Saves pending data, waits until Burn is no longer busy with this path, and exports the annotated
 * PDF into a freshly emptied share folder in the cache. It then offers that file to other apps
 * through a chooser, using a FileProvider URI.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.delay
import java.io.File

/**
 * Exportiert die PDF mit Notizen in eine Datei im Cache und bietet
 * sie zum Teilen mit anderen Apps an.
 */
suspend fun shareNote(
    path: String,
    activity: Activity,
    name: String,
    pr: Ui.Progress
) {
    try {
        Store.flush()
    } catch (e: Exception) {
        // Export wird auch ohne erfolgreiches Speichern versucht
    }
    // Polls every 300 ms so the export does not overlap a running job on the same file.
    while (Burn.isBusy(path)) {
        delay(300)
    }
    val dir = File(activity.cacheDir, "share").also {
        // Clearing the folder removes files from earlier shares, so only the current export
        // remains.
        it.deleteRecursively()
        it.mkdirs()
    }
    val out = File(dir, name)
    val ok = Burn.export(path, out)
    pr.close()
    if (!ok || !out.isFile) {
        Ui.alert(activity, "Nicht geteilt", "Die PDF mit Notizen konnte nicht erstellt werden.")
        return
    }
    val uri = FileProvider.getUriForFile(activity, "de.sydaro.pdfstift.files", out)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, name.removeSuffix(".pdf"))
        // Lets the receiving app read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        activity.startActivity(
            Intent.createChooser(send, "PDF mit Notizen teilen")
        )
    } catch (e: Exception) {
        Ui.toast(activity, "Keine App zum Teilen gefunden.")
    }
}
