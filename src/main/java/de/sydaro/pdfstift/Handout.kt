/*
 * Builds a handout PDF that shrinks chosen pages of the open document onto a grid of A4 sheets,
 * optionally adding ruled lines for notes. start shows a dialog, stores its choices in preferences
 * and passes them to build. build prepares a source copy in a cache folder, with or without the
 * user's annotations, runs make off the main thread, and then uploads the result. After a
 * successful upload it caches the result locally; when the upload throws, it offers to share the
 * file instead. make places each page as an imported form into a computed cell and draws the
 * optional header, frame, page number and note lines around it.
 */
package de.sydaro.pdfstift

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.tom_roush.harmony.awt.geom.AffineTransform
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.LayerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Mehrere Folien pro A4-Seite (Handzettel), wahlweise mit Linien für eigene Notizen. */
object Handout {

    /**
     * The first part of each pair is the layout code that make switches on, and a trailing "l"
     * means note lines are drawn; the second part is the dialog label.
     */
    private val OPTS = listOf(
        "1l" to "1 Folie mit Linien darunter", "2" to "2 Folien pro Seite", "3l" to "3 Folien mit Linien für Notizen",
        "4" to "4 Folien pro Seite", "6" to "6 Folien pro Seite", "9" to "9 Folien pro Seite"
    )

    fun start(h: ToolHost) {
        val act = h.act
        val prefs = Store.prefs()
        val dp = { v: Float -> Ui.dp(act, v) }
        val sp = Spinner(act)
        sp.adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, OPTS.map { it.second })
        // An unknown stored code makes indexOfFirst return -1, and coerceAtLeast turns that into
        // the first entry.
        sp.setSelection(OPTS.indexOfFirst { it.first == prefs.getString("hoN", "3l") }.coerceAtLeast(0))
        val pages = EditText(act).apply {
            hint = "Seiten: alle (oder z. B. 1-20)"; setSingleLine(true)
        }
        val (rFrame, cbFrame) = check(act, "Rahmen um jede Folie", prefs.getBoolean("hoFrame", true))
        val (rNum, cbNum) = check(act, "Foliennummer anzeigen", prefs.getBoolean("hoNum", true))
        val (rHead, cbHead) = check(act, "Kopfzeile mit Dateiname und Seitenzahl", prefs.getBoolean("hoHead", true))
        val (rNotes, cbNotes) = check(act, "Mit meinen Notizen und Markierungen", prefs.getBoolean("hoNotes", true))
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(Ui.text(act, "Mehrere Seiten (z. B. Folien) verkleinert auf ein A4-Blatt – zum Ausdrucken und Mitschreiben. Es entsteht eine neue PDF im selben Ordner.", 13f, Ui.MUTED))
            addView(sp); addView(pages, Ui.lp())
            addView(rFrame); addView(rNum); addView(rHead); addView(rNotes)
        }
        val dlgScroll = ScrollView(act).apply { addView(box) }
        AlertDialog.Builder(act).setTitle("Handzettel").setView(dlgScroll)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Erstellen") { _, _ ->
                val n = OPTS[sp.selectedItemPosition.coerceIn(0, OPTS.size - 1)].first
                // The settings are saved before the page input is checked, so they persist even
                // when that input is rejected.
                prefs.edit().putString("hoN", n).putBoolean("hoFrame", cbFrame.isChecked)
                    .putBoolean("hoNum", cbNum.isChecked).putBoolean("hoHead", cbHead.isChecked)
                    .putBoolean("hoNotes", cbNotes.isChecked).apply()
                val n0 = h.doc.pageCount
                // Blank input selects every page as zero-based indices; otherwise Tools.parsePages
                // interprets the text against the page count.
                val idx = if (pages.text.isBlank()) (0 until n0).toList() else Tools.parsePages(pages.text.toString(), n0)
                if (idx.isEmpty()) { Ui.toast(act, "Keine gültigen Seitenzahlen erkannt."); return@setPositiveButton }
                build(h, idx, n, cbFrame.isChecked, cbNum.isChecked, cbHead.isChecked, cbNotes.isChecked)
            }.show()
    }

    private fun build(h: ToolHost, idx: List<Int>, n: String, frame: Boolean, num: Boolean, head: Boolean, withNotes: Boolean) {
        val act = h.act; val path = h.docPath
        val title = path.substringAfterLast('/').removeSuffix(".pdf")
        val wait = Ui.Progress(act, "Handzettel wird erstellt …")
        Store.scope.launch {
            // The folder is wiped on every run so files from earlier runs cannot mix in.
            val dir = File(act.cacheDir, "handzettel").apply { deleteRecursively(); mkdirs() }
            val srcF = File(dir, "quelle.pdf"); val outF = File(dir, "$title (Handzettel).pdf")
            // Burn.export writes the annotated copy to srcF, and its Boolean result decides
            // whether make runs at all.
            val ok = if (withNotes) Burn.export(path, srcF)
                     else withContext(Dispatchers.IO) { Store.pdfFile(path).copyTo(srcF, true); true }
            // The && short-circuits, so make is skipped when no source copy exists; any Throwable
            // from make is reported and becomes false.
            val done = ok && withContext(Dispatchers.IO) {
                try { make(srcF, outF, idx, n, frame, num, head, title); true }
                catch (e: Throwable) { Crash.report("Handzettel", e); false }
            }
            if (!done) { wait.close(); Ui.alert(act, "Nicht erstellt", "Der Handzettel ließ sich nicht erstellen."); return@launch }
            try {
                val res = Api.upload(h.folder, outF.name, outF)
                // The server reply names the stored path in the first element of "saved"; a
                // missing or empty value counts as a rejection, and the first "errors" entry is
                // shown instead.
                val saved = res.optJSONArray("saved")?.optString(0)
                wait.close()
                if (saved.isNullOrEmpty()) {
                    Ui.alert(act, "Nicht gespeichert", res.optJSONArray("errors")?.optString(0) ?: "Der Server hat die Datei nicht angenommen.")
                    return@launch
                }
                // The result is copied to the local file for the saved path, and markLocal records
                // it with a time in seconds and the file size.
                withContext(Dispatchers.IO) { Store.pdfFile(saved).apply { parentFile?.mkdirs() }.also { outF.copyTo(it, true) } }
                Store.markLocal(saved, System.currentTimeMillis() / 1000, outF.length())
                val name = saved.substringAfterLast('/').removeSuffix(".pdf")
                Ui.alert(act, "Handzettel erstellt", "„$name“ liegt im selben Ordner.", "Öffnen", "Schließen") { h.openPath(saved) }
            } catch (_: Exception) {
                wait.close()
                val shareFile = File(act.cacheDir, "share").apply { mkdirs() }.let { File(it, outF.name).also { s -> outF.copyTo(s, true) } }
                Ui.alert(act, "Nicht hochgeladen", "Ohne Verbindung kann der Handzettel nicht in die Bibliothek. Du kannst ihn aber weitergeben oder drucken.",
                    "Weitergeben", "Schließen") { Acro.shareFile(act, shareFile, "application/pdf", "Handzettel weitergeben") }
            }
        }
    }

    /** Abbildungsmatrix Seiten-Koordinaten -> Anzeige (inkl. Drehung). */
    private fun dispM(pg: PDPage): Matrix {
        val b = pg.cropBox; val x0 = b.lowerLeftX; val y0 = b.lowerLeftY; val x1 = b.upperRightX; val y1 = b.upperRightY
        // Normalises the rotation into 0..359, so -90 is handled as 270 and 450 as 90.
        return when ((pg.rotation % 360 + 360) % 360) {
            // With x' = a·x + c·y + e and y' = b·x + d·y + f, this maps (x1, y0) to (0, 0) and
            // (x0, y1) to (y1 − y0, x1 − x0), so the rotated crop box starts at the origin.
            90 -> Matrix(0f, -1f, 1f, 0f, -y0, x1)
            180 -> Matrix(-1f, 0f, 0f, -1f, x1, y1)
            270 -> Matrix(0f, 1f, -1f, 0f, y1, -x0)
            else -> Matrix(1f, 0f, 0f, 1f, -x0, -y0)
        }
    }

    // --- Herstellung: jede Folie wird zur Schnitt-Vorlage (Form) und in ein A4-Raster gesetzt ---
    fun make(srcF: File, outF: File, idx: List<Int>, n: String, frame: Boolean, num: Boolean, head: Boolean, title: String) {
        // The temp-file-only setting buffers the source PDF on disk rather than on the heap.
        PDDocument.load(srcF, MemoryUsageSetting.setupTempFileOnly()).use { src ->
            PDDocument().use { out ->
                val lu = LayerUtility(out)
                val helv = PDType1Font.HELVETICA
                val pages = idx.map { src.getPage(it) }
                val sizes = pages.map { Acro.dispSize(it) }
                val landCnt = sizes.count { it.second > it.first }
                // The majority must be strict: 3 landscape pages out of 5 gives 3 > 2 (landscape),
                // while 2 out of 4 gives 2 > 2 (not landscape).
                val landPdf = landCnt > sizes.size / 2
                // Unknown codes fall back to a 2×2 grid; for "2", landscape pages sit side by side
                // instead of stacked.
                val (cols, rows) = when (n) {
                    "2" -> (if (landPdf) 2 to 1 else 1 to 2)
                    "4" -> 2 to 2; "6" -> 2 to 3; "9" -> 3 to 3; "1l" -> 1 to 1; "3l" -> 1 to 3
                    else -> 2 to 2
                }
                val a4Wide = n == "2" && landPdf
                // These are A4 sizes in points; the sheet itself is turned only for two landscape
                // pages per sheet.
                val W = if (a4Wide) 841.89f else 595.28f
                val H = if (a4Wide) 595.28f else 841.89f
                val margin = 36f; val gap = 14f
                val footH = if (num) 11f else 0f
                val headH = if (head) 18f else 0f
                // Example for "4" with a header: cellW = (595.28 − 72 − 14) / 2 = 254.64 and cellH
                // = (841.89 − 72 − 18 − 14) / 2 ≈ 368.9.
                val cellW = (W - 2 * margin - (cols - 1) * gap) / cols
                val cellH = (H - 2 * margin - headH - (rows - 1) * gap) / rows
                val perPage = cols * rows
                // Ceiling division: 7 pages at 4 per sheet gives (7 + 3) / 4 = 2 sheets.
                val totalSheets = (pages.size + perPage - 1) / perPage
                for (s in 0 until totalSheets) {
                    val sheet = PDPage(PDRectangle(W, H)); out.addPage(sheet)
                    PDPageContentStream(out, sheet).use { cs ->
                        if (head) {
                            // The header baseline sits 4 pt above the top margin, inside the headH
                            // band that the cells leave free.
                            val t = title.take(90); val y = H - margin + 4f
                            fun text(x: Float, s0: String, sz: Float) { cs.beginText(); cs.setFont(helv, sz); cs.setNonStrokingColor(0.55f, 0.55f, 0.58f); cs.newLineAtOffset(x, y); cs.showText(Pdfx.encodable(helv, s0)); cs.endText() }
                            text(margin, t, 9f)
                            // Right-aligned: getStringWidth returns thousandths of the font size,
                            // so dividing by 1000 and multiplying by 9 gives the width in points.
                            text(W - margin - helv.getStringWidth("Seite ${s + 1} von $totalSheets") / 1000f * 9f, "Seite ${s + 1} von $totalSheets", 9f)
                        }
                        for (c in 0 until perPage) {
                            val i = s * perPage + c
                            if (i >= pages.size) break
                            val col = c % cols; val row = c / cols
                            // top is the upper edge of the cell; PDF y grows upward, so rows move
                            // down by cellH + gap.
                            val x0 = margin + col * (cellW + gap); val top = H - margin - headH - row * (cellH + gap)
                            // "3l" keeps the left 55% of the width for the slide and "1l" the top
                            // 55% of the height; footH keeps room above the slide for its number.
                            val availW = if (n == "3l") cellW * 0.55f else cellW
                            val availH = (if (n == "1l") cellH * 0.55f else cellH) - footH
                            val (sw, sh) = sizes[i]
                            // One uniform scale fits both dimensions, so the aspect ratio is kept.
                            val sc = minOf(availW / sw, availH / sh)
                            val dw = sw * sc; val dh = sh * sc
                            // "3l" aligns the slide left so the lines fit beside it; the other
                            // layouts centre it horizontally.
                            val dx = if (n == "3l") x0 else x0 + (if (n == "1l") cellW - dw else availW - dw) / 2f
                            // "1l" pins the slide to the top under the label space, while the
                            // other layouts centre it vertically.
                            val dy = if (n == "1l") top - footH - dh else top - footH - (availH - dh) / 2f - dh
                            val form = lu.importPageAsForm(src, pages[i])
                            // Resetting the form matrix leaves the whole placement to the
                            // transform built from dispM below.
                            form.setMatrix(AffineTransform())
                            val dm = dispM(pages[i])
                            // Clipping to the target rectangle keeps content outside the crop box
                            // from spilling into neighbouring cells.
                            cs.saveGraphicsState(); cs.addRect(dx, dy, dw, dh); cs.clip()
                            // This composes dispM with the scale sc and then shifts by (dx, dy),
                            // so the crop box's displayed lower-left corner lands at the slide's
                            // lower-left corner.
                            cs.transform(Matrix(dm.scaleX * sc, dm.shearY * sc, dm.shearX * sc, dm.scaleY * sc, dx + dm.translateX * sc, dy + dm.translateY * sc))
                            cs.drawForm(form); cs.restoreGraphicsState()
                            if (frame) { cs.setStrokingColor(0.55f, 0.55f, 0.58f); cs.setLineWidth(0.6f); cs.addRect(dx, dy, dw, dh); cs.stroke() }
                            if (num) {
                                // The label shows the page number in the source document, not the
                                // page's position on the handout.
                                val lbl = (idx[i] + 1).toString()
                                cs.beginText(); cs.setFont(helv, 8f); cs.setNonStrokingColor(0.55f, 0.55f, 0.58f)
                                cs.newLineAtOffset(dx, dy + dh + 3f); cs.showText(Pdfx.encodable(helv, lbl)); cs.endText()
                            }
                            if (n.endsWith("l")) {
                                // "3l" rules lines to the right of the slide, leaving a 16 pt gap;
                                // "1l" rules them across the full cell width below the slide.
                                val lx0 = if (n == "3l") dx + dw + 16f else x0; val lx1 = x0 + cellW
                                var ly = if (n == "3l") top - 10f else dy - 26f
                                // Lines repeat every 20 pt and stop 6 pt above the cell's bottom
                                // edge.
                                val limit = top - cellH + 6f
                                cs.setStrokingColor(0.78f, 0.78f, 0.8f); cs.setLineWidth(0.5f)
                                while (ly >= limit) { cs.moveTo(lx0, ly); cs.lineTo(lx1, ly); cs.stroke(); ly -= 20f }
                            }
                        }
                    }
                }
                // The document title is set before saving so it is stored in the output's
                // metadata.
                out.documentInformation.title = "$title (Handzettel)"
                out.save(outF)
            }
        }
    }
}
