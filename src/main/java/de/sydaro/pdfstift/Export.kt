/*
 * Exports the open PDF as page images, plain text, or Word, Excel or PowerPoint files. show offers
 * the export kinds, and run writes the document to a temporary quelle.pdf with Burn.export, does
 * the conversion on the IO dispatcher, shows progress on the UI thread and shares the resulting
 * file through Acro.shareFile. The image formats go through pages, which renders each page and
 * recycles its bitmap afterwards. docxText and xlsx instead rebuild paragraphs or table cells from
 * the line positions that TextEdit.lines returns, and Ooxml writes the final Office files.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Eigene Datei mit den Werkzeugen, die etwas aus der PDF MACHEN: als ein Bild,
 * als Text, oder als Word-, Excel- oder PowerPoint-Datei.
 */
object Export {

    // -------- Exportieren ----------------------------------------------------------------
    private val OPTS = listOf(
        "docx" to "Word-Datei (.docx) – Text zum Weiterbearbeiten",
        "docxImg" to "Word-Datei (.docx) – Seiten als Bilder, sieht aus wie die PDF",
        "xlsx" to "Excel-Datei (.xlsx) – Tabellen und Zahlen, eine Tabelle je Seite",
        "pptx" to "PowerPoint (.pptx) – eine Folie je Seite",
        "zip" to "Alle Seiten als Bilder (JPG, als ZIP)",
        "png" to "Diese Seite als Bild (PNG)",
        "txt" to "Nur den Text (.txt)")

    /**
     * The tapped index selects the entry at the same position in OPTS, so the list order and the
     * keys must stay paired.
     */
    fun show(h: ToolHost) {
        AlertDialog.Builder(h.act)
            .setTitle("Exportieren")
            .setItems(OPTS.map { it.second }.toTypedArray()) { _, i -> run(h, OPTS[i].first) }
            .setNegativeButton("Schließen", null).show()
    }

    private fun run(h: ToolHost, kind: String) {
        // s is the file name without its folder and ".pdf" suffix, so "/x/Brief.pdf" becomes
        // "Brief" and is used as the base for every output name.
        val act = h.act; val s = h.docPath.substringAfterLast('/').removeSuffix(".pdf")
        val pageNo = h.doc.currentPage()                                // Seite ab 0
        val prog = Ui.Progress(act, "Wird exportiert …")
        Store.scope.launch {
            // The share folder is deleted and recreated on every export, so it only ever holds the
            // files of the current run.
            val dir = File(act.cacheDir, "share").apply { deleteRecursively(); mkdirs() }
            val src = File(dir, "quelle.pdf")
            // If the source copy fails, the progress dialog is closed first and the conversion
            // never starts.
            if (!Burn.export(h.docPath, src)) { prog.close()
                Ui.alert(act, "Nicht exportiert", "Das hat leider nicht geklappt."); return@launch }
            // Der Fortschritt darf vom Hintergrund aus den SICHTBAREN Text aendern,
            // also immer auf dem UI-Thread.
            val p: (Int, Int) -> Unit = { i, n ->
                act.runOnUiThread { prog.set(i.toLong(), n.toLong()); prog.label.text = "Seite ${i + 1} von $n" } }

            // ALLES, was den Hintergrund nutzt, laeuft auf dem Arbeiter-Thread.
            val result = withContext(Dispatchers.IO) { try {
                // Each branch yields the output file paired with its MIME type; the else branch
                // handles "pptx" and any other key.
                when (kind) {
                    "png" -> {
                        // pageNo counts from 0, so the name shows pageNo + 1.
                        val f = File(dir, "$s – Seite ${pageNo + 1}.png")
                        pages(act, src, listOf(pageNo), 2400, p) { _, b, _ ->
                            f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
                        f to "image/png" }
                    "zip" -> {
                        val f = File(dir, "$s (Bilder).zip")
                        // Each page is compressed straight into the open ZIP entry, so no JPG is
                        // written to disk on its own.
                        ZipOutputStream(f.outputStream()).use { z ->
                            pages(act, src, null, 2000, p) { i, b, _ ->
                                z.putNextEntry(ZipEntry("$s – Seite ${"%03d".format(i + 1)}.jpg"))
                                // "%03d" pads the number, so page 7 becomes "007" and the entries
                                // sort by name in page order.
                                b.compress(Bitmap.CompressFormat.JPEG, 88, z); z.closeEntry() } }
                        f to "application/zip" }
                    "txt" -> {
                        val f = File(dir, "$s.txt")
                        // setupTempFileOnly makes PDFBox buffer the document in temporary files
                        // instead of main memory.
                        PDDocument.load(src, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
                            val stripper = PDFTextStripper()
                            // Sorting by position yields the text in layout order rather than in
                            // the order of the content stream.
                            stripper.setSortByPosition(true)
                            f.writeText(stripper.getText(doc)) }
                        f to "text/plain" }
                    "docx" -> { val f = File(dir, "$s.docx"); docxText(src, f, p)
                        f to "application/vnd.openxmlformats-officedocument.wordprocessingml.document" }
                    "xlsx" -> { val f = File(dir, "$s.xlsx"); xlsx(src, f, p)
                        f to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" }
                    "docxImg" -> { val f = File(dir, "$s (Seiten).docx"); docxImages(act, src, f, p)
                        f to "application/vnd.openxmlformats-officedocument.wordprocessingml.document" }
                    else -> { val f = File(dir, "$s.pptx"); pptx(act, src, f, p)
                        f to "application/vnd.openxmlformats-officedocument.presentationml.presentation" }
                }
            } catch (t: Throwable) { Crash.report("Export $kind", t); null }
            finally { src.delete() } }
            // result is null when any conversion step threw, because the catch reports the error
            // and returns null.
            prog.close()
            if (result == null) {
                Ui.alert(act, "Nicht exportiert", "Das hat leider nicht geklappt.")
                return@launch
            }
            Acro.shareFile(act, result.first, result.second, "Exportieren: ${result.first.name}")
        }
    }

    /**
     * Seiten der PDF als Bild rendern. `each` bekommt Seitennummer, Bild und
     * Zoomfaktor; das Bild wird danach freigegeben.
     */
    internal fun pages(
        a: Context, f: File, which: List<Int>?, maxPx: Int,
        prog: (Int, Int) -> Unit, each: (Int, Bitmap, Float) -> Unit
    ) {
        // The source is closed in finally even when rendering or each throws.
        val src = PdfSource(a, f)
        try {
            // A null which means all pages, from 0 to pageCount − 1.
            val list = which ?: (0 until src.pageCount).toList()
            list.forEachIndexed { i, n ->
                prog(i, list.size)
                val (b, s) = Acro.render(a, src, n, maxPx)
                // The bitmap is recycled right after each returns, so each must not keep a
                // reference to it.
                try { each(n, b, s) } finally { b.recycle() }
            }
        } finally { src.close() }
    }

    /** Seiten als JPG für die Bürodateien, dazu die Seitengröße (Pixel durch Zoomfaktor). */
    private fun jpgPages(a: Context, src: File, maxPx: Int, prog: (Int, Int) -> Unit)
        : List<Pair<ByteArray, Pair<Float, Float>>> {
        val out = ArrayList<Pair<ByteArray, Pair<Float, Float>>>()
        pages(a, src, null, maxPx, prog) { _, b, z ->
            val bos = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.JPEG, 85, bos)
            // Dividing by the zoom turns pixels back into page units, for example 1700 px at zoom
            // 2.0 gives 850.
            out.add(bos.toByteArray() to (b.width / z to b.height / z))
        }
        return out
    }

    /** Word mit den Seiten als Bilder, damit es aussieht wie in der PDF. */
    internal fun docxImages(a: Context, src: File, out: File, prog: (Int, Int) -> Unit) =
        Ooxml.docxImages(jpgPages(a, src, 1700, prog), out)

    /**
     * Slides are rendered at up to 1900 px, compared with 1700 px for the Word pages.
     */
    internal fun pptx(a: Context, src: File, out: File, prog: (Int, Int) -> Unit)
        = Ooxml.pptx(jpgPages(a, src, 1900, prog), out)

    /** Nur der Text: mit Schriftgröße, fett und Absätzen aus der echten Darstellung. */
    internal fun docxText(src: File, out: File, prog: (Int, Int) -> Unit) {
        val list = mutableListOf<Ooxml.Para>()
        // The document is opened only to count its pages; the lines come from TextEdit.lines for
        // each page.
        val n = PDDocument.load(src, MemoryUsageSetting.setupTempFileOnly()).use { it.numberOfPages }
        for (i in 0 until n) {
            prog(i, n)
            var pageBreak = i > 0                 // ab der zweiten Seite beginnt der erste Absatz neu
            var buf = StringBuilder(); var bfs = 0f; var bbold = false
            // Blank buffers are dropped without clearing pageBreak, so the page break moves to the
            // next real paragraph.
            fun flush() { if (buf.isNotBlank()) {
                list += Ooxml.Para(buf.toString().trim(), bfs, bbold, pageBreak)
                pageBreak = false }; buf = StringBuilder() }
            var prevBase = -1e9f
            // Baselines are grouped in steps of 3 before ordering by x1, so lines at 99.5 and
            // 100.4 both round to 33 and are ordered left to right.
            TextEdit.lines(src, i)
                .sortedWith(compareBy({ (it.base / 3).roundToInt() }, { it.x1 })).forEach { ln ->
                val gap = ln.base - prevBase
                // A line continues the paragraph only if its size is within 1.2 of it, its
                // boldness matches, and it sits below the previous line by less than 1.7 times its
                // size: at size 10, a gap of 14 joins and a gap of 18 starts a new paragraph.
                val sameFlow = buf.isNotEmpty() && abs(ln.fs - bfs) < 1.2f &&
                        ln.bold == bbold && gap > 0f && gap < ln.fs * 1.7f
                if (!sameFlow) { flush(); bfs = ln.fs; bbold = ln.bold }
                if (buf.isNotEmpty()) {
                    // A trailing hyphen is removed to rejoin split words, so "Ver-" and "trag"
                    // become "Vertrag"; otherwise the lines are joined with a space.
                    if (buf.endsWith("-")) buf.setLength(buf.length - 1) else buf.append(' ') }
                buf.append(ln.text); prevBase = ln.base
            }
            flush()
        }
        Ooxml.docx(list, out)
    }

    /**
     * Excel: Zeilen und Spalten aus der echten Darstellung gewinnen: Zeilen aus
     * den Grundlinien, die Spalten aus den linken Raendern, eine Tabelle je Seite.
     */
    internal fun xlsx(src: File, out: File, prog: (Int, Int) -> Unit) {
        val n = PDDocument.load(src, MemoryUsageSetting.setupTempFileOnly()).use { it.numberOfPages }
        val allPages = ArrayList<List<Map<Int, String>>>()
        for (i in 0 until n) {
            prog(i, n)
            val ls = TextEdit.lines(src, i)
            val xs = ls.map { it.x1 }.sorted()
            val centers = ArrayList<Float>()
            // Sorted left edges are clustered against the last column start: xs 50, 52, 60, 70,
            // 200 give columns at 50, 70 and 200.
            for (x in xs) if (centers.isEmpty() || x - centers.last() > 14f) centers.add(x)
            // A line gets the last column starting at or before x + 0.5, and an x left of every
            // start falls into column 0.
            fun colOf(x: Float): Int =
                centers.indexOfLast { it <= x + 0.5f }.coerceAtLeast(0)
            val rows = ArrayList<MutableList<TextEdit.Line>>()
            for (ln in ls.sortedWith(compareBy({ it.base }, { it.x1 }))) {
                val last = rows.lastOrNull()
                // A line joins the current row when its baseline is within max(2, 0.4 × size) of
                // the row's first line, which is 4 units at size 10.
                if (last != null && abs(last[0].base - ln.base) < max(2f, last[0].fs * 0.4f))
                    last.add(ln) else rows.add(arrayListOf(ln))
            }
            val pg = ArrayList<Map<Int, String>>()
            for (row in rows) {
                val cells = HashMap<Int, String>()
                for (ln in row.sortedBy { it.x1 }) {
                    val c = colOf(ln.x1)
                    // Several lines in the same column of one row are joined left to right with a
                    // space.
                    cells[c] = (cells[c] ?: "") + (if (cells[c] == null) "" else " ") + ln.text
                }
                pg.add(cells)
            }
            allPages.add(pg)
        }
        // Each page becomes a list of rows, and each row maps a column index to its cell text.
        Ooxml.xlsx(allPages, out)
    }

}
