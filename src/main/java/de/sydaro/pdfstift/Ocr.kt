/*
 * Adds an invisible, searchable text layer to scanned PDF pages, either on request through a
 * chooser dialog or silently in the background. Both paths load the document with PDFBox and pick
 * pages whose extracted text is nearly empty. Each chosen page is rendered to a bitmap and passed
 * to the recognizer, and the words are collected by page index. save then writes every page that
 * has words in a single Acro.apply operation. The background path publishes running, pg and total
 * through changed() and stops on stopReq, on a document switch or when the activity finishes;
 * tried keeps it to one attempt per document path.
 */
package de.sydaro.pdfstift

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.util.Matrix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/** Texterkennung (OCR) für gescannte Seiten.
 *
 *  Erkannter Text wird als unsichtbare Textschicht auf die Seiten gelegt,
 *  damit sie durchsuchbar und markierbar werden. Bei mehreren Seiten wird
 *  alles in einem einzigen Vorgang gespeichert. */
object Ocr {

    /**
     * The chosen item index is passed to run as its scope: 0 means pages without text, 1 means the
     * current page and 2 means all pages.
     */
    fun ask(h: ToolHost) {
        AlertDialog.Builder(h.act)
            .setTitle("Scans optimieren (Text erkennen)")
            .setItems(arrayOf(
                "Alle Seiten ohne Text (Scans)",
                "Nur diese Seite",
                "Alle Seiten",
            )) { _: DialogInterface, which -> run(h, which) }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /** Dokumente, für die die automatische Erkennung schon versucht wurde. */
    val tried = HashSet<String>()

    /**
     * Removing the path first lets auto pass its once-per-document check again, and force skips
     * the Settings.autoOcr check.
     */
    fun autoForce(h: ToolHost) { tried.remove(h.docPath); auto(h, true) }

    /** Erkennt bei Scans (Seiten ohne Textebene) den Text still im Hintergrund,
     *  einmal je Dokument. [force] umgeht die Einstellung. */
    fun auto(h: ToolHost, force: Boolean = false) {
        if (!(Settings.autoOcr || force) || running) return
        val path = h.docPath
        if (path.isEmpty()) return
        // HashSet.add returns false when the path is already present, so any repeat call for the
        // same document stops here.
        if (!tried.add(path)) return
        val act = h.act
        Store.scope.launch {
            val f = Store.pdfFile(path)
            // Seiten ohne Textebene suchen; die ersten Seiten zeigen, ob es ein Scan ist
            val need = withContext(Dispatchers.IO) {
                runCatching {
                    PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly()).use { dd ->
                        val n = dd.numberOfPages
                        val sample = (0 until minOf(3, n))
                            .sumOf { textChars(dd, it) }
                        // At least 25 characters per sampled page means the document already has
                        // text. For example, with five pages the first three are summed and 75 or
                        // more yields an empty list. Otherwise every page under 15 characters is
                        // selected.
                        if (n == 0 || sample >= minOf(3, n) * 25) return@runCatching emptyList<Int>()
                        (0 until n).filter { textChars(dd, it) < 15 }
                    }
                }.getOrDefault(emptyList())
            }
            if (need.isEmpty() || h.docPath != path) return@launch
            // stopReq is cleared so that a stop request left over from an earlier pass cannot
            // cancel this one.
            running = true; stopReq = false; pg = 0; total = need.size; changed()
            Usage.track("tool", "Texterkennung automatisch")
            val t0 = System.currentTimeMillis()
            Ui.toast(act, "Scan erkannt – der Text wird im Hintergrund erkannt " +
                "(Diode oben), damit du suchen und markieren kannst.")
            val result = HashMap<Int, List<Word>>()
            withContext(Dispatchers.IO) {
                val src = PdfSource(act, f)
                try {
                    var i = 0
                    for (pi in need) {
                        i++
                        // Abbruch bei anderem Dokument, endender Activity oder Abbruchwunsch
                        if (h.docPath != path || act.isFinishing || stopReq) break
                        pg = i; changed()
                        val (bmp, scale) = Acro.render(act, src, pi, 2800)
                        // A failing page is reported and left out of result. That makes
                        // result.size smaller than need.size, so the path is removed from tried
                        // below and a later call can retry.
                        try { result[pi] = recognize(bmp, scale) } catch (e: Throwable) {
                            Crash.report("Texterkennung (automatisch) Seite ${pi + 1}", e)
                        }
                        // Each bitmap is recycled before the next page is rendered, so only one
                        // page image is held at a time.
                        bmp.recycle()
                    }
                } catch (e: Throwable) {
                    Crash.report("Texterkennung (automatisch)", e)
                } finally { src.close() }
            }
            running = false; pg = 0; total = 0; changed()
            // After a stop request nothing is saved. The path stays in tried, so only autoForce
            // starts another attempt.
            if (stopReq) { stopReq = false; return@launch }
            if (result.isNotEmpty())
                // Average milliseconds per page, counted over the pages that were recognized.
                Usage.track("perf", "Texterkennung je Seite",
                    (System.currentTimeMillis() - t0) / result.size, "${result.size} Seiten, Tablet")
            // Incomplete or abandoned runs remove the path from tried so that a later call can try
            // the document again.
            if (h.docPath != path || act.isFinishing || result.size < need.size) {
                tried.remove(path); return@launch
            }
            // warten, bis das Dokument nicht mehr beschäftigt ist (höchstens 120 × 500 ms)
            var w = 0
            // Waits for at most 60 seconds (120 × 500 ms), then saves anyway if the same document
            // is still open.
            while (h.doc.isBusy && w < 120) { delay(500); w++ }
            if (h.docPath == path) save(h, result, true)
        }
    }

    /** Läuft gerade die automatische Texterkennung; Fortschritt [pg] von [total]. */
    var running = false; private set
    var pg = 0; private set
    var total = 0; private set
    /** Abbruchwunsch vom Benutzer. */
    var stopReq = false
    var onChange: (() -> Unit)? = null
    /**
     * changed() is also called from IO threads, so the callback is posted to the main thread.
     */
    private fun changed() { onChange?.let { Handler(Looper.getMainLooper()).post { it() } } }

    /** Anzahl der Nicht-Leerzeichen im Text einer Seite (0 bei Fehlern). */
    private fun textChars(dd: PDDocument, page: Int): Int = try {
        // PDFTextStripper page numbers are 1-based, so page + 1 limits extraction to exactly this
        // page. On failure the page counts as 0 characters and therefore as needing recognition.
        val st = PDFTextStripper()
        st.startPage = page + 1; st.endPage = page + 1
        val t = st.getText(dd)
        t.count { !it.isWhitespace() }
    } catch (e: Exception) { 0 }

    private fun run(h: ToolHost, scope: Int) {
        val act = h.act
        Usage.track("tool", "Texterkennung (von Hand)")
        val dlg = Ui.Progress(act, "Text wird erkannt …")
        // The current page is read before the coroutine starts, so scope 1 uses the page shown
        // when the tool was chosen.
        val curPage = h.doc.currentPage()
        Store.scope.launch {
            val result = try { withContext(Dispatchers.IO) {
                val f = Store.pdfFile(h.docPath)
                val want = ArrayList<Int>()
                PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly()).use { dd ->
                    val n = dd.numberOfPages
                    for (pi in 0 until n) when (scope) {
                        1 -> if (pi == curPage) want.add(pi)
                        2 -> want.add(pi)
                        else -> {
                            val st = PDFTextStripper()
                            st.startPage = pi + 1; st.endPage = pi + 1
                            val t = try { st.getText(dd) } catch (e: Exception) { "" }
                            // The same threshold as the background path: fewer than 15
                            // non-whitespace characters, with a failed extraction counting as
                            // empty.
                            if (t.count { !it.isWhitespace() } < 15) want.add(pi)
                        }
                    }
                }
                val result = HashMap<Int, List<Word>>()
                val src = PdfSource(act, f)
                try {
                    var i = 0
                    for (pi in want) {
                        i++
                        val ii = i
                        act.runOnUiThread {
                            // The bar shows pages already finished. On page 3 of 5 it is set to 2
                            // of 5.
                            dlg.set(ii - 1L, want.size.toLong())
                            dlg.label.text = "Seite ${pi + 1} ($ii von ${want.size})"
                        }
                        val (bmp, scale) = Acro.render(act, src, pi, 2800)
                        try { result[pi] = recognize(bmp, scale) } catch (e: Throwable) {
                            Crash.report("Texterkennung Seite ${pi + 1}", e)
                        }
                        bmp.recycle()
                    }
                } finally { src.close() }
                result
            } } catch (e: Exception) {
                // If loading or rendering throws, the dialog closes, the message is shown and
                // nothing is saved.
                dlg.close(); Ui.alert(act, "Texterkennung hat nicht geklappt", e.message ?: e.toString()); return@launch
            }
            dlg.close()
            save(h, result, false)
        }
    }

    /** Ergebnis speichern: leere Seiten überspringen, EIN Vorgang für alles. */
    private fun save(h: ToolHost, result: Map<Int, List<Word>>, quiet: Boolean) {
        val act = h.act
        // Pages that produced no words are dropped so they get no empty content stream.
        val pages = result.filterValues { it.isNotEmpty() }
        if (pages.isEmpty()) {
            if (!quiet) Ui.alert(act, "Kein Text gefunden",
                if (result.isEmpty()) "Alle Seiten haben schon Text – nichts zu tun."
                else "Auf den Seiten wurde kein Text erkannt.")
            return
        }
        // All pages are written inside one apply call, so the whole layer is stored as a single
        // operation.
        Acro.apply(h, "Texterkennung", "Textschicht wird gespeichert …",
            "Text erkannt auf ${pages.size} ${if (pages.size == 1) "Seite" else "Seiten"} – " +
            "jetzt durchsuchbar und markierbar.", quiet = quiet) { dd ->
            for ((pi, words) in pages) {
                val page = dd.getPage(pi)
                // The stream is appended after the existing content with compression and a reset
                // graphics context. The save/restore pair keeps the added transform from leaking
                // into later content.
                PDPageContentStream(dd, page,
                    PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                    cs.saveGraphicsState()
                    cs.transform(Pdfx.displayMatrix(page))
                    writeLayer(cs, words)
                    cs.restoreGraphicsState()
                }
                Pdfx.markPage(dd, page)
            }
            true
        }
    }

    /** Erkennt die Wörter auf dem Seitenbild [bmp]; [sc] ist dessen Skalierung. */
    fun recognize(bmp: Bitmap, sc: Float): List<Word> = OcrEngine.recognize(bmp, sc)

    /** Schreibt die Wörter als unsichtbare Textschicht. */
    fun writeLayer(cs: PDPageContentStream, words: List<Word>) {
        if (words.isEmpty()) return
        val font = PDType1Font.HELVETICA
        cs.beginText()
        // NEITHER neither fills nor strokes the glyphs, so the text is invisible but can still be
        // extracted, searched and selected.
        cs.setRenderingMode(RenderingMode.NEITHER)
        for (w in words) {
            val s = Pdfx.encodable(font, w.text)
            val h = w.r.height()
            if (h < 1f || s.isBlank()) continue
            // The font size is 90% of the box height. For example, h = 20 gives a size of 18, and
            // a string 2000 font units wide measures 2000 / 1000 × 18 = 36 units.
            val size = h * 0.9f
            val base = font.getStringWidth(s) / 1000f * size
            // A 54-unit wide box over base 36 gives 150% horizontal scaling. Boxes narrower than
            // the text are never compressed below 100%.
            if (base <= 0f) continue
            cs.setFont(font, size)
            // horizontal strecken, damit der unsichtbare Text die Wortbreite abdeckt
            cs.setHorizontalScaling(max(1f, w.r.width() / base * 100f))
            // y gespiegelt; Grundlinie knapp über dem Unterrand des Wortes
            cs.setTextMatrix(Matrix(1f, 0f, 0f, -1f, w.r.left, w.r.bottom - h * 0.18f))
            // The trailing space keeps neighbouring words separate in extracted text.
            cs.showText("$s ")
        }
        cs.endText()
    }

    /**
     * A recognized word and its box. writeLayer takes the font size from the height, the
     * stretching from the width, and the position from left and bottom.
     */
    class Word(val text: String, val r: RectF)
}
