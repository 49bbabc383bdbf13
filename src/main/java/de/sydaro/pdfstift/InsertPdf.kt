/*
 * Inserts chosen pages of a library PDF into the board as images. It checks that the file is
 * local, counts its pages and parses the range. Each page is then rendered as a JPEG, uploaded and
 * collected, and the collected images are placed among the existing strokes. A progress dialog
 * covers the work and is closed in finally.
 */
package de.sydaro.pdfstift

/** Fügt die gewählten PDF-Seiten als Bilder ein. */
suspend fun BoardActivity.insertPdf(f: LibFile, range: String) {
    if (!Tools.ensureLocal(this, f)) return
    val pages = try {
        // Any exception while opening or counting leaves the page count at 0.
        val s = PdfSource(this, Store.pdfFile(f.path)); val n = s.pageCount; s.close(); n
    } catch (e: Exception) { 0 }
    val list = Tools.parsePages(range, pages)
    if (list.isNullOrEmpty()) { Ui.toast(this, "Bitte Seiten zwischen 1 und $pages angeben."); return }
    if (list.size > 60) { Ui.toast(this, "Höchstens 60 Seiten auf einmal."); return }
    val d = Ui.Progress(this, "Seiten werden eingefügt …")
    try {
        // zuerst die Notizen zur Datei holen; Fehler dabei werden ignoriert
        try { Store.pullNotes(f.path) } catch (e: Exception) {}
        try {
            val added = ArrayList<Notebook.Img>()
            // The label shows the 1-based position in the list, such as "Seite 2 von 5".
            for ((i, p) in list.withIndex()) {
                d.label.text = "Seite ${i+1} von ${list.size}"
                val jpg = Notebook.pageJpeg(this, f.path, p, true)
                val (href, w, h) = Notebook.upload(jpg)
                added.add(Notebook.Img(href, w, h, f.path, p))
            }
            val blocks = Notebook.imageStrokes(view.allStrokes(), added)
            view.addAll(blocks)
            val bb = Notebook.wbox(blocks[0])
            // The first block's box gives the position to scroll to, posted so it runs after the
            // view has taken the blocks.
            view.post { view.showTop(bb[0], bb[1], 860.0) }
        } catch (e: Exception) {
            Ui.alert(this, "Nicht eingefügt", "Das geht nur mit Internetverbindung.")
        }
    } finally { d.close() }
}
