/*
 * Cleans up scanned pages of the open PDF in place. A dialog stores four options in preferences,
 * then run labels every page from its text and content-stream operators, renders each non-text
 * page and measures a 1000-pixel-wide luminance copy. From those measurements it collects blank
 * pages without strokes, straightens tilted scans and remaps tones, keeping replacement bitmaps
 * keyed by original page index. PageOps.custom then rewrites each replaced page as one full-page
 * JPEG and deletes blank pages last, given an old-to-new page index map. Afterwards the host
 * reloads and OCR is forced if any page image changed.
 */
package de.sydaro.pdfstift

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AlertDialog

import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSNumber
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.text.PDFTextStripper

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Automatische Aufbereitung eingescannter Seiten:
 *  - leere Scan-Rückseiten entfernen (nur Seiten ohne Notizen)
 *  - gescannte/fotografierte Seiten gerade richten
 *  - Kontrast verstärken (graues Papier wird weiß, blasser Stift und Bleistift kräftiger)
 *  - optional: in Graustufen speichern (kleinere Datei)
 *
 * Textseiten bleiben unberührt. Die vorige Fassung bleibt gesichert.
 */
object ScanFix {

    /**
     * Builds the option dialog; each checkbox starts from its stored preference (deskew, blank
     * removal and contrast on by default, grayscale off), and all four choices are saved on
     * confirm before anything else happens.
     */
    fun start(h: ToolHost) {
        val act = h.act
        val sp = Store.prefs()
        val lay = LinearLayout(act); lay.orientation = LinearLayout.VERTICAL; lay.setPadding(Ui.dp(act, 20f), Ui.dp(act, 8f), Ui.dp(act, 20f), 0)
        val (rowDeskew, cDeskew) = check(act, "Schiefe Seiten gerade richten", sp.getBoolean("sfDeskew", true))
        val (rowBlank, cBlank) = check(act, "Leere Seiten entfernen", sp.getBoolean("sfBlank", true), "auch leere Rückseiten; Seiten mit Notizen bleiben immer drin")
        val (rowContrast, cContrast) = check(act, "Kontrast verstärken", sp.getBoolean("sfContrast", true), "grauer Hintergrund wird weiß, blasse Schrift und Bleistift werden dunkler")
        val (rowGray, cGray) = check(act, "In Graustufen speichern", sp.getBoolean("sfGray", false), "kleinere Datei; Farben gehen verloren")
        lay.addView(Ui.text(act, "Für eingescannte Seiten, z. B. Klausuren. Seiten mit echtem Text bleiben unverändert. Die vorige Fassung bleibt gesichert.", 13f, Ui.MUTED))
        lay.addView(rowDeskew); lay.addView(rowBlank); lay.addView(rowContrast); lay.addView(rowGray)
        AlertDialog.Builder(act).setTitle("Scans aufbereiten").setView(ScrollView(act).apply { addView(lay) })
            .setNegativeButton("Abbrechen", null).setPositiveButton("Aufbereiten") { _, _ ->
                sp.edit().putBoolean("sfDeskew", cDeskew.isChecked).putBoolean("sfBlank", cBlank.isChecked)
                    .putBoolean("sfContrast", cContrast.isChecked).putBoolean("sfGray", cGray.isChecked).apply()
                // With nothing selected, saving the choices is the only effect and run is not
                // started.
                if (!cDeskew.isChecked && !cBlank.isChecked && !cContrast.isChecked && !cGray.isChecked) return@setPositiveButton
                run(h, cDeskew.isChecked, cBlank.isChecked, cContrast.isChecked, cGray.isChecked)
            }.show()
    }

    private fun run(host: ToolHost, deskew: Boolean, blank: Boolean, contrast: Boolean, gray: Boolean) {
        val act = host.act; val docPath = host.docPath
        // Page indices that carry at least one stroke; blank detection skips these so annotated
        // pages are kept. A stroke without a "p" entry counts as page 0 through optInt's default.
        val strokedPages = Store.doc(docPath).strokes.values.map { it.optInt("p") }.toSet()
        val pd = Ui.Progress(act, "Scans werden aufbereitet …")
        val done = HashMap<Int, Done>(); val blanks = ArrayList<Int>()
        Store.scope.launch {
            var straight = 0; var cleaned = 0
            val file = Store.pdfFile(docPath)
            val ok = withContext(Dispatchers.IO) {
                try {
                    // Classification uses its own PDFBox load, buffered in temp files and closed
                    // before rendering starts, so kinds holds exactly one label per page of the
                    // file.
                    val kinds = PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly()).use { det -> (0 until det.numberOfPages).map { kind(det, it) } }
                    val src = PdfSource(act, file)
                    try {
                        for (i in kinds.indices) {
                            act.runOnUiThread { pd.set(i.toLong(), kinds.size.toLong()); pd.label.text = "Seite ${i + 1} von ${kinds.size}" }
                            // Pages with real text are never rendered or changed.
                            if (kinds[i] == "text") continue
                            val bmp = Acro.render(act, src, i, 2340).first
                            // All measurements use the downscaled luminance copy; only the final
                            // output is built from the full render.
                            val st = ScanFix.gray(bmp, 1000)
                            val m = stats(st)
                            // 1) leer? (nur Seiten ohne Notizen)
                            if (blank && i !in strokedPages && ScanFix.blank(st, m)) { blanks.add(i); bmp.recycle(); continue }
                            // Only "scan" pages go on; an "empty" page that was not removed (it
                            // has strokes, blank removal is off, or it failed the test) stays as
                            // it is.
                            if (kinds[i] != "scan") { bmp.recycle(); continue }
                            // 2) Geradstellen
                            val angle = if (deskew) skew(st, m) else 0f
                            val tilted = angle != 0f
                            // No rotation and no tone change requested, so the page keeps its
                            // original content.
                            if (!tilted && !contrast && !gray) { bmp.recycle(); continue }
                            val w = bmp.width; val h = bmp.height
                            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                            // The white fill covers the corners that the rotated image no longer
                            // reaches.
                            val c = Canvas(out); c.drawColor(Color.WHITE)
                            // Rotating by the negative measured skew about the centre keeps the
                            // output the same size as the render; content pushed past the edges is
                            // cut off.
                            if (tilted) c.rotate(-angle, w / 2f, h / 2f)
                            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                            c.drawBitmap(bmp, 0f, 0f, paint); bmp.recycle()
                            // 3) Kontrast / Graustufen, am gedrehten Bild
                            if (contrast || gray) {
                                // Tone curve from the page statistics, e.g. dark=30, paper=200
                                // gives lo=30, hi=190; hi is at least lo+60 so the division never
                                // hits zero or a tiny range.
                                val lo = if (contrast) minOf(m.dark, 90) else 0
                                val hi = if (contrast) maxOf(lo + 60, m.paper - 10) else 255
                                // Values at or below lo become 0, at or above hi become 255; in
                                // between the 1.5 power darkens mid tones, e.g. v=110 gives t=0.5,
                                // 0.5^1.5≈0.354, output 90.
                                val lut = IntArray(256) { v ->
                                    val t = ((v - lo).toDouble() / (hi - lo)).coerceIn(0.0, 1.0)
                                    (255 * (if (contrast) t.pow(1.5) else t)).roundToInt()
                                }
                                val line = IntArray(w)
                                for (y in 0 until h) {
                                    out.getPixels(line, 0, w, 0, y, w, 1)
                                    for (x in 0 until w) {
                                        val p = line[x]; val r = (p shr 16) and 0xff; val g = (p shr 8) and 0xff; val b = p and 0xff
                                        // The weights 77+150+29 sum to 256, so shr 8 yields a
                                        // luminance in 0..255 that indexes the same table.
                                        line[x] = if (gray) { val l = lut[(r * 77 + g * 150 + b * 29) shr 8]; Color.rgb(l, l, l) }
                                        else Color.rgb(lut[r], lut[g], lut[b])
                                    }
                                    out.setPixels(line, 0, w, 0, y, w, 1)
                                }
                            }
                            // These counters only feed the summary toast.
                            if (tilted) straight++
                            if (contrast || gray) cleaned++
                            done[i] = Done(out, angle)
                        }
                    } finally {
                        // The render source is closed whether the loop finishes or throws.
                        src.close()
                    }
                    true
                } catch (t: Throwable) { Crash.report("Scans aufbereiten", t); false }
            }
            pd.close()
            // On failure no document change is made and every finished bitmap is released.
            if (!ok) { done.values.forEach { it.bmp.recycle() }; Ui.alert(act, "Nicht aufbereitet", "Das hat leider nicht geklappt."); return@launch }
            val pageCount = host.doc.pageCount
            // Refuses to delete every page, since the result would have none left.
            if (blanks.size >= pageCount) { done.values.forEach { it.bmp.recycle() }; Ui.alert(act, "Nichts geändert", "Alle Seiten sehen leer aus – es wurde nichts geändert."); return@launch }
            if (blanks.isEmpty() && done.isEmpty()) { Ui.alert(act, "Alles in Ordnung", "Keine schiefen, leeren oder blassen Scan-Seiten gefunden."); return@launch }
            // Seitenzuordnung alt -> neu: gelöschte -> -1
            var a = 0; val map = ArrayList<Int>()
            // Old-to-new index map, e.g. 4 pages with blanks=[1] gives [0, -1, 1, 2].
            for (p in 0 until pageCount) { if (p in blanks) { map.add(-1) } else { map.add(a); a++ } }
            val parts = ArrayList<String>()
            if (straight > 0) parts.add("$straight ${if (straight == 1) "Seite" else "Seiten"} gerade gerichtet")
            if (blanks.isNotEmpty()) parts.add("${blanks.size} leere ${if (blanks.size == 1) "Seite" else "Seiten"} entfernt")
            // The label reads "kontrastreicher" whenever contrast was on, even if grayscale was
            // also chosen.
            if (cleaned > 0) parts.add("$cleaned ${if (cleaned == 1) "Seite" else "Seiten"} ${if (contrast) "kontrastreicher" else "in Graustufen"}")
            val pd2 = Ui.Progress(act, "Wird gespeichert …")
            // A non-null bad is the error message to show; null means the save went through.
            val bad = PageOps.custom(docPath, "Scans aufbereiten", false, map) { pd ->
                for ((pi, dn) in done) {
                    // Keys in done are original indices; they still match because no page is
                    // removed until this loop ends.
                    val pg = pd.getPage(pi)
                    val (pw0, ph0) = Acro.dispSize(pg)
                    val img = JPEGFactory.createFromImage(pd, dn.bmp, 0.82f)
                    // Rotation is cleared and media and crop box set to the size from
                    // Acro.dispSize, so the image drawn at 0,0 with that size fills the visible
                    // page; the other boxes are dropped so none can clip it.
                    pg.rotation = 0
                    val box = PDRectangle(0f, 0f, pw0, ph0)
                    pg.mediaBox = box; pg.cropBox = box
                    pg.cosObject.removeItem(COSName.getPDFName("TrimBox"))
                    pg.cosObject.removeItem(COSName.getPDFName("BleedBox"))
                    pg.cosObject.removeItem(COSName.getPDFName("ArtBox"))
                    // Old annotations and resources are replaced and the content stream is
                    // overwritten, leaving the compressed image as the page's only content.
                    pg.annotations = ArrayList()
                    pg.resources = PDResources()
                    PDPageContentStream(pd, pg,
                        PDPageContentStream.AppendMode.OVERWRITE, true).use { cs ->
                            cs.drawImage(img, 0f, 0f, pw0, ph0)
                        }
                }
                // leere Seiten löschen (absteigend, Indizes bleiben gültig)
                for (idx in blanks.sortedDescending()) pd.removePage(idx)
                false
            }
            // The bitmaps are released after saving whatever the result.
            done.values.forEach { it.bmp.recycle() }
            pd2.close()
            if (bad != null) { Ui.alert(act, "Nicht gespeichert", bad); return@launch }
            host.reload()
            Ui.toast(act, parts.joinToString(", ") + "." + (if (done.isNotEmpty()) " Der Text wird jetzt neu erkannt …" else ""), true)
            // Replaced pages lost any text layer together with their old content, so recognition
            // runs again.
            if (done.isNotEmpty()) Ocr.autoForce(host)
        }
    }

    // --- Bildanalyse --------------------------------------------------------------

    private class Done(val bmp: Bitmap, val angle: Float)
    /**
     * Row-major luminance values, index y*w+x.
     */
    private class Gray(val g: IntArray, val w: Int, val h: Int)
    /**
     * paper and dark are luminance percentiles; thr is the cutoff below which a pixel counts as
     * ink.
     */
    private class Stats(val paper: Int, val dark: Int, val thr: Int)

    private fun gray(b: Bitmap, width: Int): Gray {
        /**
         * Height keeps the aspect ratio, e.g. a 2340×3300 render becomes 1000×1410; the Long
         * product avoids Int overflow.
         */
        val scaled = Bitmap.createScaledBitmap(b, width, maxOf(1, (b.height.toLong() * width / b.width).toInt()), true)
        val pix = IntArray(scaled.width * scaled.height)
        scaled.getPixels(pix, 0, scaled.width, 0, 0, scaled.width, scaled.height)
        val y = IntArray(pix.size)
        for (i in pix.indices) {
            val p = pix[i]; y[i] = ((p shr 16 and 0xff) * 77 + (p shr 8 and 0xff) * 150 + (p and 0xff) * 29) shr 8
        }
        val result = Gray(y, scaled.width, scaled.height)
        /**
         * createScaledBitmap can return the source itself when no scaling is needed, and recycling
         * it then would destroy the caller's bitmap.
         */
        if (scaled != b) scaled.recycle()
        return result
    }

    private fun stats(im: Gray): Stats {
        // pct returns the lowest value whose cumulative count reaches the given share of all
        // pixels.
        val hist = IntArray(256); for (v in im.g) hist[v]++
        fun pct(frac: Double): Int {
            val want = im.g.size * frac; var c = 0L
            for (i in 0..255) { c += hist[i]; if (c >= want) return i }
            return 255
        }
        // paper is the 60th percentile (most of a page is background), dark the 0.5th percentile.
        val paper = pct(0.60); val dark = pct(0.005)
        // e.g. paper=220, dark=20 gives 220-max(50,90)=130; paper=200, dark=150 gives 200-50=150;
        // never below 40.
        val thr = max(40, (paper - max(50.0, (paper - dark) * 0.45)).toInt())
        return Stats(paper, dark, thr)
    }

    private fun blank(im: Gray, st: Stats): Boolean {
        // Rand wird ausgelassen; kontrastarme Seiten gelten als leer
        if (st.paper - st.dark < 40) return true
        // Sampling every second pixel of a 1000×1410 image inside 60 and 70 pixel margins gives
        // 440×635 = 279,400 samples.
        val mx = (im.w * 0.06).toInt(); val my = (im.h * 0.05).toInt()
        var dark = 0; var total = 0
        var y = my
        while (y < im.h - my) {
            var x = mx
            while (x < im.w - mx) {
                total++
                if (im.g[y * im.w + x] < st.thr) dark++
                x += 2
            }
            y += 2
        }
        if (total == 0) return true
        // A page is blank with fewer than 0.15% ink samples, about 419 of those 279,400.
        return dark.toDouble() / total < 0.0015
    }

    /** Schiefewinkel in Grad: Projektionswinkel mit der schärfsten Zeilen­profil­summe. */
    private fun skew(im: Gray, st: Stats): Float {
        // Sample stride keeps roughly 400,000 grid points, e.g. 1000×1410 gives sqrt(3.525)≈1.88,
        // rounded to 2.
        val step = max(1, sqrt(im.w.toDouble() * im.h / 400_000).roundToInt())
        val xs = ArrayList<Int>(); val ys = ArrayList<Int>()
        var y = 0
        while (y < im.h) { var x = 0
            while (x < im.w) { if (im.g[y * im.w + x] < st.thr) { xs.add(x); ys.add(y) }; x += step }
            y += step
        }
        // Fewer than 300 ink samples are too few for a reliable angle, so no rotation is done.
        if (xs.size < 300) return 0f
        val diag = hypot(im.w.toDouble(), im.h.toDouble()).toInt() + 2
        val rows = IntArray(diag * 2)
        fun score(a: Double): Double {
            val rad = Math.toRadians(a); val ca = cos(rad); val sa = sin(rad)
            java.util.Arrays.fill(rows, 0)
            for (k in xs.indices) {
                // Projects each ink sample onto the axis perpendicular to text lines tilted by
                // angle a; diag offsets negative positions into the array.
                val r = ((ys[k] * ca - xs[k] * sa) / step).roundToInt() + diag
                if (r in rows.indices) rows[r]++
            }
            // The sum of squared bin counts is largest when text lines fall into few bins, i.e.
            // when a matches the line tilt.
            var s = 0.0; for (v in rows) s += v.toDouble() * v
            return s
        }
        // grob von -6 bis +6 Grad, dann fein
        val base = score(0.0)
        var best = 0.0; var bestS = base
        // Coarse pass over 25 angles from -6 to +6 in 0.5 degree steps; the 6.001 bound absorbs
        // floating-point drift.
        var a = -6.0; while (a <= 6.001) { val s = score(a); if (s > bestS) { bestS = s; best = a }; a += 0.5 }
        val center = best
        // Fine pass over ±0.45 degrees around the coarse best in 0.05 steps, keeping the overall
        // best score.
        a = center - 0.45; while (a <= center + 0.451) { val s = score(a); if (s > bestS) { bestS = s; best = a }; a += 0.05 }
        // Small angles, or a gain of no more than 3% over the unrotated score, are treated as
        // straight.
        if (abs(best) < 0.2 || bestS <= base * 1.03) return 0f
        return best.toFloat()
    }

    /** Seitenart aus Textzeichen und Bildoperatoren: text / scan / empty. */
    private fun kind(d: PDDocument, i: Int): String {
        val page = d.getPage(i)
        // Non-whitespace characters extracted from this page only; PDFTextStripper pages are
        // 1-based. Any extraction error counts as no text.
        val txt = try {
            val st = PDFTextStripper(); st.startPage = i + 1; st.endPage = i + 1
            st.getText(d).count { !it.isWhitespace() }
        } catch (e: Exception) { 0 }
        var hasImg = false
        var invisible = false
        try {
            val res = page.resources
            val parser = PDFStreamParser(page)
            parser.parse()
            var prev: Any? = null
            for (tok in parser.tokens) {
                // BI marks an inline image; Do counts only when its name operand is an image
                // XObject in the page resources; Tr with operand 3 is the invisible text rendering
                // mode.
                if (tok is Operator) when (tok.name) {
                    "BI" -> hasImg = true
                    "Tr" -> if ((prev as? COSNumber)?.intValue() == 3) invisible = true
                    "Do" -> if (prev is COSName && res != null && res.isImageXObject(prev)) hasImg = true
                }
                prev = tok
            }
        } catch (e: Exception) {
        }
        return when {
            // An image with under 25 characters or invisible text is a scan; without an image,
            // under 5 characters is empty; e.g. 10 visible characters and no image gives "text".
            hasImg && (txt < 25 || invisible) -> "scan"
            txt < 5 -> if (hasImg) "scan" else "empty"
            else -> "text"
        }
    }
}
