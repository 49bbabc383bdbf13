/*
 * Lets the user mark rectangles on PDF pages and then permanently blacks them out. start connects
 * the document's pick callbacks to the per-page lists in pickRects, and upd refreshes the hint
 * text after every change. confirm takes a copy of the non-empty selections and asks before
 * calling run. run renders each affected page in the background, paints the bars, and runs OCR on
 * the result. Inside Acro.apply it then replaces each page's boxes, annotations, resources and
 * content with that image plus an OCR text layer, and calls Acro.purge with the document path
 * afterwards.
 */
package de.sydaro.pdfstift

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dauerhaftes Schwärzen: in jeder markierten Seite wird das darunterliegende
 * Material vernichtet (Inhaltsstream wird ersetzt). Betroffene Seiten werden
 * gerendert, Schwärz-Balken eingezeichnet und der komplette Rest neu per OCR
 * erkannt – so bleibt es durchsuchbar. Seiten ohne Balken bleiben unangetastet.
 */
object Redact {

    fun start(h: ToolHost) {
        val doc = h.doc
        doc.pick = "rect"
        // Rectangles are grouped by page index, and a page's list is created the first time that
        // page gets a rectangle.
        doc.onPickRect = { i, r ->
            doc.pickRects.getOrPut(i) { mutableListOf() }.add(r)
            doc.invalidate(); upd(h)
        }
        doc.onPickTap = { i, fx, fy ->
            doc.pickRects[i]?.lastOrNull { it.contains(fx, fy) }?.let {
                doc.pickRects[i]!!.remove(it)
                doc.invalidate(); upd(h)
            }
        }
        h.showMode("", listOf(
            "Anwenden" to { confirm(h) },
            "Abbrechen" to { h.endMode() }
        ))
        upd(h)
    }

    fun upd(h: ToolHost) {
        // Counts rectangles across all pages; for example, two on page 0 and one on page 3 give 3.
        val n = h.doc.pickRects.values.sumOf { it.size }
        h.modeText(
            if (n == 0) "Schwärzen: Bereiche mit dem Stift aufziehen (antippen entfernt einen Bereich)."
            else "$n ${if (n == 1) "Bereich" else "Bereiche"} markiert – „Anwenden“ entfernt alles darunter endgültig."
        )
    }

    private fun confirm(h: ToolHost) {
        // Each RectF is copied so that later edits to pickRects cannot change what gets redacted,
        // and empty page lists are dropped so that sel.size counts only pages with areas.
        val sel = h.doc.pickRects.filterValues { it.isNotEmpty() }
            .mapValues { (_, rs) -> rs.map { RectF(it) } }
        if (sel.isEmpty()) { Ui.toast(h.act, "Zuerst Bereiche aufziehen."); return }
        Ui.alert(
            h.act, "Endgültig schwärzen?",
            "Auf ${sel.size} ${if (sel.size == 1) "Seite" else "Seiten"} wird alles unter den schwarzen Flächen " +
                "entfernt – Text, Bilder, Anmerkungen. Diese Seiten werden dazu als Bild gespeichert; " +
                "der übrige Text wird neu erkannt, damit die Seite durchsuchbar bleibt.",
            "Schwärzen", "Abbrechen"
        ) { run(h, sel) }
    }

    private fun run(h: ToolHost, sel: Map<Int, List<RectF>>) {
        val a = h.act
        val prog = Ui.Progress(a, "Wird geschwärzt …")
        Store.scope.launch {
            // Frisch einlesen und pro betroffener Seite rendern,
            // dauerschwarz zeichnen und den Rest-Text per OCR erfassen.
            val shots = try { withContext(Dispatchers.IO) {
                val out = HashMap<Int, Triple<Bitmap, Float, List<Ocr.Word>>>()
                val src = PdfSource(a, Store.pdfFile(h.docPath))
                try {
                    for ((p, rects) in sel) {
                        // The rectangles are scaled by the returned factor s to get bitmap pixels;
                        // a rectangle from 10 to 20 with s = 4 is drawn from 40 to 80.
                        val (bmp, s) = Acro.render(a, src, p, 3400)
                        val cv = Canvas(bmp)
                        val paint = Paint().apply { color = Color.BLACK }
                        for (r in rects) cv.drawRect(
                            r.left * s, r.top * s, r.right * s, r.bottom * s, paint
                        )
                        // OCR runs on the already blackened bitmap, so nothing under a bar is
                        // recognized. If OCR fails, the page gets no words instead of aborting the
                        // whole run.
                        val words = runCatching { Ocr.recognize(bmp, s) }
                            .getOrDefault(emptyList())
                        out[p] = Triple(bmp, s, words)
                    }
                } finally {
                    // The source is closed even when rendering a page throws.
                    src.close()
                }
                out
            } } catch (e: Throwable) {
                // A page that cannot be read or rendered (also for want of memory) ends the mode with a message.
                prog.close(); h.endMode(); Ui.alert(a, "Schwärzen hat nicht geklappt", e.message ?: e.toString()); return@launch
            }
            prog.close()
            // The path is read here so that the after callback keeps using this document's path.
            val docPath = h.docPath
            Acro.apply(
                h, "Schwärzen", "Wird gespeichert …", "Geschwärzt.",
                after = { Acro.purge(h, docPath) }
            ) {
                for ((p, shot) in shots) {
                    val page = it.getPage(p)
                    // The display size is used with rotation reset to 0 because the rendered image
                    // already shows the page as it is displayed.
                    val (dw, dh) = Acro.dispSize(page)
                    val img = JPEGFactory.createFromImage(it, shot.first, 0.88f)
                    // Acro.apply works later in the background, so the bitmap is freed here, once used.
                    shot.first.recycle()
                    page.rotation = 0
                    val boxRect = PDRectangle(0f, 0f, dw, dh)
                    page.mediaBox = boxRect; page.cropBox = boxRect
                    // The remaining page boxes are dropped so that none of them still refers to
                    // the old page geometry.
                    page.cosObject.removeItem(COSName.getPDFName("TrimBox"))
                    page.cosObject.removeItem(COSName.getPDFName("BleedBox"))
                    page.cosObject.removeItem(COSName.getPDFName("ArtBox"))
                    // Annotations are cleared because they would otherwise keep original material
                    // on top of the image.
                    page.annotations = mutableListOf()
                    page.resources = PDResources() // Originalmaterial wirklich weg
                    // OVERWRITE replaces the old content streams, so the image and the OCR layer
                    // are the page's only content.
                    PDPageContentStream(
                        it, page, PDPageContentStream.AppendMode.OVERWRITE, true
                    ).use { cs ->
                        cs.drawImage(img, 0f, 0f, dw, dh) // Schwärz-Version ist das Bild
                        // OCR-Restschicht: Koordinaten liegen im Rotations-Display-Raum
                        cs.saveGraphicsState()
                        cs.transform(Pdfx.displayMatrix(page))
                        Ocr.writeLayer(cs, shot.third)
                        cs.restoreGraphicsState()
                    }
                }
                false
            }
            h.endMode()
        }
    }
}
