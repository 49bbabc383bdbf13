/*
 * Renders the open board as a PDF into the cache export folder, then prints or shares that file; a
 * failure shows an alert and stops.
 */
package de.sydaro.pdfstift

import java.io.File

/** Board als PDF teilen oder gleich drucken. */
suspend fun BoardActivity.exportPdf(fmts: Array<String>, i: Int, printIt: Boolean) {
    val title = intent.getStringExtra("title") ?: view.path.substringAfterLast('/')
    // Zeichen entfernen, die in Dateinamen nicht erlaubt sind
    val s = Regex("[\\\\/:*?\"<>|]+").replace(title, " ").trim().ifBlank { "Notizseite" }
    val dir = File(cacheDir, "export").apply { mkdirs() }
    // The same cleaned title overwrites any earlier export, e.g. "A/B" becomes "A B.pdf".
    val out = File(dir, "$s.pdf")
    val p = Ui.Progress(this, "PDF wird erstellt …")
    try {
        // Only the lines and grid backgrounds pass through; dots or any other value renders as
        // plain.
        Notebook.boardPdf(
            this, view.path, fmts[i],
            if (view.bg == "lines" || view.bg == "grid") view.bg else "plain",
            title, out)
    } catch (e: Exception) { p.close(); Ui.alert(this, "Nicht erstellt", e.message ?: ""); return }
    p.close()
    if (printIt) Notebook.print(this, out, s)
    else Acro.shareFile(this, out, "application/pdf", "Notizseite als PDF")
}
