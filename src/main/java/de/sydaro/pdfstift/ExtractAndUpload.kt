/*
 * Writes the chosen pages to a cache file off the main thread, uploads it beside the source, and
 * reports the result; failures are reported and alerted, and progress closes either way.
 */
package de.sydaro.pdfstift

import android.app.Activity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun extractAndUpload(
    a: Activity, path: String, name: String, done: () -> Unit,
    pr: Ui.Progress, pages: List<Int>, stem: String
) {
    try {
        val tmp = File(a.cacheDir, "auszug.pdf")
        withContext(Dispatchers.IO) { writeExtractedPages(path, pages, tmp) }
        val folder = if ('/' in path) path.substringBeforeLast('/') else ""
        // A blank or whitespace-only name falls back to stem, so "  " gives stem + ".pdf".
        val base = name.trim().ifBlank { stem }
        Api.upload(folder, base + ".pdf", tmp)
        tmp.delete()
        Ui.toast(a, "Neue PDF liegt im selben Ordner.")
        done()
    } catch (e: Exception) {
        Crash.report("Seiten herausziehen", e)
        Ui.alert(a, "Nicht erstellt", e.message ?: "Internet nötig.")
    } finally { pr.close() }
}
