/*
 * Lets the user select an image on a PDF page and then move or scale, replace or delete it by
 * rewriting that page's content stream. start installs tap and drag callbacks on h.doc: tap scans
 * the saved file on the IO dispatcher and stores the topmost hit in sel, and a drag stores the new
 * rectangle in moved. applyMove, replace and delete each rescan the page inside Acro.apply, find
 * the image again by its token index and write the changed tokens back. The singleton state sel
 * and moved is shared by all of them, so an image must be tapped before any action does anything,
 * and done clears that state again.
 */
package de.sydaro.pdfstift

import android.graphics.RectF
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSFloat
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.util.Matrix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * Bearbeiten von Bildern: antippen → im Dokument an den Ecken ziehen (skalieren),
 * in der Mitte verschieben → „Übernehmen" schreibt die Änderung als `q … cm … Q`
 * um den Bild-Operator ins PDF (Content-Stream bleibt im übrigen intakt).
 * Zusätzlich: Ersetzen per Bildauswahl, Löschen.
 */
object ImgEdit {
    /**
     * idx is the image's position in the scanned token list; box is a copy of its display
     * rectangle at tap time.
     */
    class Sel(val pg: Int, val idx: Int, val box: RectF, val inline: Boolean)

    private var sel: Sel? = null
    /**
     * Stays null until the user drags the selection, and applyMove does nothing while it is null.
     */
    private var moved: RectF? = null

    fun start(h: ToolHost) {
        sel = null; moved = null
        h.doc.pick = "tap"
        h.doc.onPickTap = { pg, x, y -> tap(h, pg, x, y) }
        // Each drag overwrites moved, so only the last rectangle is applied.
        h.doc.onPickSel = { _, r -> moved = r; h.modeText("Verschoben/geändert – „Übernehmen“ speichert es in der PDF.") }
        bar(h)
        scanBoxes(h, h.doc.currentPage())
    }

    private fun bar(h: ToolHost) {
        val s = sel
        if (s == null) h.showMode(
            "Bilder bearbeiten: Bild antippen.",
            listOf("Fertig" to { h.endMode() }))
        else h.showMode(
            "An den Ecken ziehen = Größe, in der Mitte = verschieben.",
            listOf("Übernehmen" to { applyMove(h) }, "Ersetzen …" to { replace(h) },
                "Löschen" to { delete(h) }, "Fertig" to { h.endMode() }))
    }

    /**
     * Reads the PDF file from Store rather than the open view, so unsaved edits are not seen. Any
     * failure is reported and yields an empty list, which tap shows as "no images here".
     */
    private suspend fun images(h: ToolHost, pg: Int): List<Pdfx.Img> =
        withContext(Dispatchers.IO) {
            try {
                PDDocument.load(Store.pdfFile(h.docPath), MemoryUsageSetting.setupTempFileOnly()).use { doc ->
                    Pdfx.Scan(doc.getPage(pg)).imgs
                }
            } catch (t: Throwable) { Crash.report("Bilder lesen", t); emptyList() }
        }

    private fun scanBoxes(h: ToolHost, pg: Int) {
        Store.scope.launch {
            val imgs = images(h, pg)
            // The mode may have ended while the file loaded, and then the result is dropped so no
            // boxes reappear.
            if (h.doc.pick == null) return@launch
            h.doc.pickBoxes = imgs.map { pg to it.box }
        }
    }

    private fun tap(h: ToolHost, pg: Int, x: Float, y: Float) {
        Store.scope.launch {
            val imgs = images(h, pg)
            if (h.doc.pick == null) return@launch
            h.doc.pickBoxes = imgs.map { pg to it.box }
            // zuletzt gezeichnetes (oberstes) Bild treffen, seitenfüllende Riesenboxen ausgenommen
            val hit = imgs.lastOrNull { it.box.contains(x, y) && it.box.width() < 5000f }
            if (hit == null) {
                Ui.toast(h.act, if (imgs.isEmpty())
                    "Auf dieser Seite gibt es keine bearbeitbaren Bilder (Bilder in Gruppen oder Scans gehen nicht)."
                else "Hier ist kein Bild – die blauen Rahmen zeigen die Bilder.")
                return@launch
            }
            // Copies the box so sel and pickSel never share one RectF.
            sel = Sel(pg, hit.idx, RectF(hit.box), hit.inline)
            moved = null
            h.doc.pickSel = pg to RectF(hit.box)
            bar(h)
        }
    }

    /** Abbildungs-cm: erzwinge dass die Bildmatrix das transformierte Rechteck `new`
     *  (Display-Koordinaten) ergibt. */
    private fun cmFor(page: PDPage, ctm: Matrix, old: RectF, new: RectF): Matrix {
        // Example: an old width of 100 and a new width of 200 give sx = 2. With old.left 10 and
        // new.left 30, the x translation is 30 − 10·2 = 10, so 10 maps to 30. The 0.001 floor
        // avoids dividing by zero.
        val sx = new.width() / max(0.001f, old.width())
        val sy = new.height() / max(0.001f, old.height())
        val scaleFirst = Matrix(sx, 0f, 0f, sy, new.left - old.left * sx, new.top - old.top * sy)
        val d = Pdfx.displayMatrix(page)
        // The display-space scale is conjugated by the display matrix and then by the image's ctm,
        // so that the result can be placed with cm in front of the image operator.
        return ctm.multiply(Pdfx.inverse(d).multiply(scaleFirst).multiply(d))
            .multiply(Pdfx.inverse(ctm))
    }

    private fun wrap(tokens: List<Any>, idx: Int, inline: Boolean, m: Matrix): List<Any> {
        // Example: a Do operator at idx 5 gives seg 4. The output is tokens 0–3, q, six numbers,
        // cm, tokens 4–5, Q, and then the rest.
        val seg = if (inline) idx else idx - 1     // inline: Bild-Token, sonst der Name vor dem Do-Operator
        val out = ArrayList<Any>(tokens.size + 10)
        out.addAll(tokens.subList(0, seg))
        out += Operator.getOperator("q")
        // The operands are in PDF cm order: a b c d e f.
        listOf(m.scaleX, m.shearY, m.shearX, m.scaleY, m.translateX, m.translateY)
            .forEach { out += COSFloat(it) }
        out += Operator.getOperator("cm")
        out.addAll(tokens.subList(seg, idx + 1))
        out += Operator.getOperator("Q")
        out.addAll(tokens.subList(idx + 1, tokens.size))
        return out
    }

    private fun applyMove(h: ToolHost) {
        val s = sel ?: return
        // Without a drag there is nothing to write, so only a toast is shown.
        val nb = moved ?: return Ui.toast(h.act, "Noch nichts verändert.")
        Acro.apply(h, "Bild ändern", "Bild wird geändert …", "Bild geändert.") { doc ->
            val page = doc.getPage(s.pg)
            val scan = Pdfx.Scan(page)
            val img = scan.imgs.firstOrNull { it.idx == s.idx } ?: error("Bild nicht mehr gefunden.")
            Pdfx.writeContent(doc, page, wrap(scan.tokens, img.idx, img.inline, cmFor(page, img.ctm, img.box, nb)))
            Pdfx.markPage(doc, page)
            true
        }
        // done is called straight after Acro.apply returns. The block captured s itself, so
        // clearing sel does not affect it.
        done(h)
    }

    private fun delete(h: ToolHost) {
        val s = sel ?: return
        Ui.alert(h.act, "Bild löschen?", "Das Bild wird aus der PDF entfernt (rückgängig über ⋯ → Rückgängig).",
            "Löschen", "Abbrechen") {
            Acro.apply(h, "Bild löschen", "Bild wird entfernt …", "Bild gelöscht.") { doc ->
                val page = doc.getPage(s.pg)
                val scan = Pdfx.Scan(page)
                Pdfx.writeContent(doc, page, scan.removeOps(listOf(s.idx)))
                Pdfx.markPage(doc, page)
                true
            }
            done(h)
        }
    }

    private fun replace(h: ToolHost) {
        val s = sel ?: return
        h.pickImage { bmp ->
            if (bmp == null) return@pickImage
            // done() below clears moved before the background work runs.
            val mv = moved
            Acro.apply(h, "Bild ersetzen", "Bild wird ersetzt …", "Bild ersetzt.") { doc ->
                val page = doc.getPage(s.pg)
                val scan = Pdfx.Scan(page)
                val img = scan.imgs.firstOrNull { it.idx == s.idx } ?: error("Bild nicht mehr gefunden.")
                // Bitmaps with alpha stay lossless to keep transparency, while the others become
                // JPEG at quality 0.9.
                val pdImg = if (bmp.hasAlpha()) LosslessFactory.createFromImage(doc, bmp)
                else JPEGFactory.createFromImage(doc, bmp, 0.9f)
                val res = page.resources
                val name = res.add(pdImg)
                // Assigned back so the page holds the resources that contain the new name.
                page.resources = res
                // Format des neuen Bildes in das (evtl. angepasste) Rechteck einpassen, zentriert
                val nb = mv ?: img.box
                // Example: a 200×100 box and a 400×400 bitmap give aspect 1 and w = min(200, 100)
                // = 100, so the new box is 100×100, centred. max(1, …) guards against a zero
                // height.
                val aspect = bmp.width.toFloat() / max(1, bmp.height)
                val w = min(nb.width(), nb.height() * aspect)
                val tokens = scan.tokens.toMutableList()
                // inline: tokens[idx] ist das Bild-Token → durch "Name Do" ersetzen (Name davor einschieben);
                // sonst: Bildname steht bei idx-1 und wird ersetzt
                if (img.inline) { tokens[img.idx] = Operator.getOperator("Do"); tokens.add(img.idx, name) }
                else { tokens[img.idx - 1] = name }
                val newBox = RectF(nb.centerX() - w / 2, nb.centerY() - (w / aspect) / 2,
                    nb.centerX() + w / 2, nb.centerY() + (w / aspect) / 2)
                Pdfx.writeContent(doc, page,
                    wrap(tokens, if (img.inline) img.idx + 1 else img.idx, false, cmFor(page, img.ctm, img.box, newBox)))
                Pdfx.markPage(doc, page)
                true
            }
            done(h)
        }
    }

    private fun done(h: ToolHost) {
        sel = null; moved = null
        h.doc.pickSel = null
        bar(h)
        // The rescan runs only if the pick mode is still active after 1500 ms. It reads the file
        // from disk, so the new boxes appear only if the write has finished by then.
        h.doc.postDelayed({ if (h.doc.pick != null) scanBoxes(h, h.doc.currentPage()) }, 1500)
    }
}
