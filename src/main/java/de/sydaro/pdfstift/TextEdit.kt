/*
 * Lets the user tap a line of text on a PDF page and replace it with edited text. start switches
 * the document into tap-pick mode. tap reads the page's lines with lines off the main work,
 * hit-tests the tap, renders the line area to sample paper and text colours with colors, and opens
 * dialog. dialog collects text, family, weight, size and colour and passes them to replace.
 * replace removes the line's text shows from the content stream, may paint over the old area in
 * the paper colour, and appends the new text in a standard font.
 */
package de.sydaro.pdfstift

import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.appcompat.app.AlertDialog

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition

import java.io.File

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// "Text bearbeiten": a tapped text line is removed from the page content and
// drawn again with the edited text, font, size and colour.
object TextEdit {

    fun start(h: ToolHost) {
        h.doc.pick = "tap"
        // Each tap on a page is routed to tap with the page index and the tap position.
        h.doc.onPickTap = { pg, x, y -> tap(h, pg, x, y) }
        h.showMode("Text bearbeiten: Zeile antippen.", listOf("Fertig" to { h.endMode() }))
    }

    private fun tap(h: ToolHost, pg: Int, x: Float, y: Float) {
        val act = h.act
        // Reading lines and rendering run inside withContext on Dispatchers.IO; the toast or
        // dialog follows only after that block returns.
        Store.scope.launch {
            // (number of lines on the page, tapped line, sampled colours)
            val s = withContext(Dispatchers.IO) {
                try {
                    val f = Store.pdfFile(h.docPath)
                    val all = lines(f, pg)
                    // The first line whose widened box contains the tap wins. For fs 12, x1 100,
                    // x2 200 the accepted x range is 96.4..203.6, and y runs from base-12 to
                    // base+4.2.
                    val hit = all.firstOrNull {
                        // Tolerance scales with the font size so the *whole*
                        // line is hit, not only the point under the finger.
                        x in (it.x1 - it.fs * 0.3f)..(it.x2 + it.fs * 0.3f) &&
                            y in (it.base - it.fs * 1.0f)..(it.base + it.fs * 0.35f)
                    }
                    // Stays null only when no line was hit; a rendering failure goes to the catch
                    // below instead.
                    var cols: Pair<Int, Int>? = null
                    if (hit != null) {
                        // Render the line area at 3x and sample its background
                        // and text colour.
                        val src = PdfSource(act, f)
                        try {
                            val (pw, ph) = src.size(pg)
                            // The bitmap is the line width plus one font size, by 1.4 font sizes,
                            // times 3, with at least 4 px per side. For x1 100, x2 200 and fs 12
                            // it is 336 by 50 px.
                            val bmp = Bitmap.createBitmap(
                                ((hit.x2 - hit.x1 + hit.fs) * 3f).toInt().coerceAtLeast(4),
                                (hit.fs * 1.4f * 3f).toInt().coerceAtLeast(4),
                                Bitmap.Config.ARGB_8888)
                            bmp.eraseColor(Color.WHITE)
                            // The two offsets are the padded box corner, half a font size left of
                            // x1 and 1.05 font sizes above the baseline. The last two arguments
                            // are the page size. All four are scaled by 3 to match the bitmap.
                            src.render(pg, bmp,
                                ((hit.x1 - hit.fs * 0.5f) * 3f).toInt(),
                                ((hit.base - hit.fs * 1.05f) * 3f).toInt(),
                                (pw * 3f).toInt(), (ph * 3f).toInt())
                            cols = colors(bmp)
                            bmp.recycle()
                        } finally { src.close() }
                    }
                    // The line count lets the toast tell a miss from a page without text. Any
                    // Throwable yields count 0, so an error shows the no-text message.
                    Triple(all.size, hit, cols)
                } catch (e: Throwable) {
                    Crash.report("Text bearbeiten: Zeilen lesen", e); Triple(0, null, null)
                }
            }
            val l = s.second
            if (l == null) {
                Ui.toast(act, if (s.first > 0) "Hier ist kein Text. Tippe direkt auf eine Zeile."
                    else "Diese Seite hat keinen bearbeitbaren Text (Scan?). Erst „Scans optimieren“, dann geht es.", true)
                return@launch
            }
            // The fallback paper colour -1 is opaque white, which hex turns into #FFFFFF.
            dialog(h, pg, l, s.third ?: (-1 to Color.BLACK))
        }
    }

    /** (Papierfarbe, Schriftfarbe) der Zeile live aus der Seite. */
    internal fun colors(bmp: Bitmap): Pair<Int, Int> {
        // Sum of the absolute RGB channel differences, ranging from 0 to 765; alpha is ignored.
        fun dist(a: Int, b: Int) = abs(Color.red(a) - Color.red(b)) +
            abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b))
        val hist = HashMap<Int, Int>()
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // Pixels are bucketed by the top four bits of each channel with alpha dropped, so
        // 0xFFFAFBFC counts under 0x00F0F0F0.
        for (v in px) hist[v and 0x00F0F0F0] = (hist[v and 0x00F0F0F0] ?: 0) + 1
        // The most frequent bucket is taken as the paper colour; an empty bitmap falls back to the
        // light-grey key.
        val bgKey = hist.maxByOrNull { it.value }?.key ?: 0x00F0F0F0
        // The paper colour is the average of all pixels in the winning bucket, not the bucket key
        // itself.
        val bg = px.filter { (it and 0x00F0F0F0) == bgKey }
            .let { b -> if (b.isEmpty()) Color.WHITE else Color.rgb(
                b.map { Color.red(it) }.average().toInt(),
                b.map { Color.green(it) }.average().toInt(),
                b.map { Color.blue(it) }.average().toInt()) }
        // The text colour is the pixel farthest from the paper. On white, #E0E0E0 (distance 93) is
        // kept, while #F0F0F0 (distance 45) falls back to black.
        val fg = px.maxByOrNull { dist(it, bg) } ?: Color.BLACK
        val fgC = if (dist(fg, bg) >= 60) fg else Color.BLACK
        return bg to fgC
    }

    /**
     * Alpha is masked off, so Color.BLACK (0xFF000000) gives #000000.
     */
    private fun hex(c: Int) = "#%06X".format(c and 0xFFFFFF)

    internal fun dialog(h: ToolHost, pg: Int, l: Line, col: Pair<Int, Int>) {
        val act = h.act
        fun dp(v: Float) = Ui.dp(act, v)
        val et = EditText(act).apply {
            setText(l.text); setSingleLine(true); selectAll()
        }
        val families = listOf("Helvetica" to "Helvetica (ohne Serifen)",
            "TimesRoman" to "Times (mit Serifen)", "Courier" to "Courier (Schreibmaschine)")
        val fam = Spinner(act).apply {
            adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, families.map { it.second })
            // A family not in the list gives index -1, which is coerced to 0, Helvetica.
            setSelection(families.indexOfFirst { it.first == l.family }.coerceAtLeast(0))
        }
        val bold = CheckBox(act).apply { text = "Fett"; isChecked = l.bold }
        val size = EditText(act).apply {
            // The size is rounded to half points and a trailing .0 is dropped: 11.76 shows as
            // "12", and 10.3 shows as "10.5".
            setText("${(l.fs * 2).roundToInt() / 2f}".removeSuffix(".0"))
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            hint = "pt"
        }
        // Text colour: the sampled one first, then a few presets.
        var pick = hex(col.second)
        // hex and the presets are both uppercase, so distinct drops a preset equal to the sampled
        // colour.
        val swatches = (listOf(pick) + listOf("#000000", "#1F4FD6", "#D6262B", "#13804A", "#6B7280"))
            .distinct()
        val colors = Flow(act, false)
        val glyphs = swatches.map { s ->
            Glyph(act, "sw", Color.parseColor(s), Glyph.SWATCH).apply {
                layoutParams = ViewGroup.MarginLayoutParams(dp(34f), dp(34f)).apply {
                    setMargins(dp(2f), dp(3f), dp(2f), dp(3f))
                }
            }
        }
        // Switches on only the swatches whose hex equals the picked one, ignoring case.
        fun markSelected(cs: List<Glyph>, swatches: List<String>, pick: String) =
            cs.forEachIndexed { i, g -> g.on = swatches[i].equals(pick, true) }
        glyphs.forEachIndexed { i, g ->
            g.setOnClickListener {
                // pick is a captured var, so the positive button reads the last clicked colour.
                pick = swatches[i]
                markSelected(glyphs, swatches, pick)
            }
            colors.addView(g)
        }
        markSelected(glyphs, swatches, pick)
        val cont = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20f), 0, dp(20f), 0)
            addView(et, Ui.lp())
            addView(fam, Ui.lp())
            addView(LinearLayout(act).apply {
                addView(bold)
                addView(Ui.text(act, "   Größe (pt): ", 14f, Ui.MUTED))
                addView(size, LinearLayout.LayoutParams(dp(90f), ViewGroup.LayoutParams.WRAP_CONTENT))
            })
            addView(colors, Ui.lp())
        }
        AlertDialog.Builder(act).setTitle("Zeile ändern").setView(cont)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Übernehmen") { _, _ ->
                val t = et.text.toString()
                val f = families[fam.selectedItemPosition].first
                // A comma decimal separator is accepted, values are clamped to 3..144 (so "200"
                // becomes 144), and unparsable input keeps the line's original size.
                val fs2 = size.text.toString().replace(',', '.').toFloatOrNull()
                    ?.coerceIn(3f, 144f) ?: l.fs
                // The paper colour sampled in tap becomes the fill colour for covering the old
                // text.
                replace(h, pg, l, t, f, bold.isChecked, fs2, pick, hex(col.first))
            }.show()
        et.requestFocus()
    }

    /** Whether a text show lies on the given line. */
    private fun onLine(l: Line, s: Pdfx.Show) =
        abs(s.y - l.base) < l.fs * 0.45f && s.x >= l.x1 - l.fs * 0.3f && s.x < l.x2 - 0.5f

    private fun replace(h: ToolHost, pg: Int, l: Line, text: String,
        fam: String, bold: Boolean, fs: Float, color: String, bg: String) {
        // The block edits the document d and ends by returning true.
        Acro.apply(h, "Text ändern", "Text wird geändert …", "Text geändert.") { d ->
            val page = d.getPage(pg)
            var cleaned = false
            val scan = Pdfx.Scan(page)
            // Shows on the line that end within it are removed; if anything on
            // the line reaches further right, the old area is not covered.
            val ids = scan.shows.filter { onLine(l, it) && it.x2 <= l.x2 + l.fs }.map { it.idx }
            val keeps = scan.shows.any { onLine(l, it) && it.x2 > l.x2 + l.fs }
            if (ids.isNotEmpty()) {
                Pdfx.writeContent(d, page, scan.removeOps(ids))
                // Cover the old area only if no other text is left on the line.
                cleaned = !keeps && Pdfx.Scan(page).shows.none {
                    abs(it.y - l.base) < l.fs * 0.45f && it.x2 > l.x1 + 1f && it.x < l.x2 - 1f
                }
            }
            // The new content is appended with compression and a reset graphics context. It is
            // wrapped in save and restore so the transform and colours do not leak.
            PDPageContentStream(d, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                cs.saveGraphicsState(); cs.transform(Pdfx.displayMatrix(page))
                if (cleaned) {
                    // Slightly padded box in the page's background colour.
                    val bgc = Pdfx.rgb(bg)
                    cs.setNonStrokingColor(bgc[0], bgc[1], bgc[2])
                    // For fs 10 the pad is 0.8, the box bottom is base-9.3 and the box height is
                    // 12.8.
                    val pad = l.fs * 0.08f
                    cs.addRect(l.x1 - pad, l.base - l.fs * 0.85f - pad,
                        l.x2 - l.x1 + pad * 2, l.fs * 1.12f + pad * 2); cs.fill()
                }
                // Only characters the standard font can encode are drawn.
                val f = Pdfx.stdFont(fam, bold)
                // If nothing is encodable, the old text is still removed but no new text is drawn.
                val shown = Pdfx.encodable(f, text)
                if (shown.isNotBlank()) {
                    Acro.drawText(cs, f, fs, shown, l.x1, l.base, Pdfx.rgb(color))
                }
                cs.restoreGraphicsState()
            }
            Pdfx.markPage(d, page); true
        }
    }

    /** Text, horizontal extent, baseline, font size and matching standard font of a line. */
    class Line(val text: String, val x1: Float, val x2: Float, val base: Float, val fs: Float,
               val family: String, val bold: Boolean)

    /**
     * pg is zero-based, while the stripper pages are one-based.
     */
    fun lines(file: File, pg: Int): List<Line> {
        // Collect every glyph on the page, then rebuild lines by baseline and
        // horizontal gaps.
        val items = ArrayList<TextPosition>()
        /**
         * The document is buffered in temporary files only, and use closes it after extraction.
         */
        PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly()).use { d ->
            val st = object : PDFTextStripper() {
                // Glyph positions are collected instead of written, and the returned text is
                // discarded.
                override fun writeString(t: String?, tp: MutableList<TextPosition>?) {
                    tp?.let { items += it }
                }
            }
            st.sortByPosition = true; st.startPage = pg + 1; st.endPage = pg + 1
            st.getText(d)
        }
        /**
         * Glyphs with empty unicode are dropped. The rest are sorted into 2-unit y bands, then by
         * x, so y 99.2 and 100.8 both fall into band 50.
         */
        val glyphs = items.filter { (it.unicode ?: "").isNotEmpty() }
            .sortedWith(compareBy({ (it.yDirAdj / 2f).roundToInt() }, { it.xDirAdj }))
        val out = ArrayList<Line>()
        /**
         * flush turns the buffered glyphs into one Line, skips buffers holding only blanks, and
         * always clears the buffer.
         */
        fun flush(buf: MutableList<TextPosition>) {
            val words = buf.filter { !(it.unicode ?: "").isBlank() }
            if (words.isNotEmpty()) {
                val text = buildString {
                    var lastEnd = -1f
                    for (c in buf) {
                        val u = c.unicode ?: continue
                        if (u.isBlank()) {
                            // A blank glyph adds at most one space, never a leading one, and
                            // resets the gap reference.
                            if (isNotEmpty() && !endsWith(" ")) append(' ')
                            lastEnd = c.xDirAdj + c.widthDirAdj
                            continue
                        }
                        val fsx = max(1f, c.fontSizeInPt)
                        // Insert a space where the gap to the previous glyph
                        // exceeds a fifth of the font size.
                        if (lastEnd >= 0 && c.xDirAdj - lastEnd > fsx * 0.2f && !endsWith(" "))
                            append(' ')
                        append(u)
                        lastEnd = c.xDirAdj + c.widthDirAdj
                    }
                }.trim()
                // The font size is the upper median of the non-blank glyph sizes: [10,12,12,14]
                // gives 12.
                val fs = words.map { max(1f, it.fontSizeInPt) }.sorted()[words.size / 2]
                // Family and weight are taken from the font of the first glyph.
                val fname = words[0].font?.name ?: ""
                val fl = fname.lowercase()
                // Matching is by substring: "LiberationMono" maps to Courier, "TimesNewRoman" to
                // TimesRoman, a name containing both "serif" and "sans" to Helvetica, and anything
                // else to Helvetica.
                val fam = when {
                    "courier" in fl || "mono" in fl -> "Courier"
                    "times" in fl || "serif" in fl || "georgia" in fl || "garamond" in fl ->
                        if ("sans" in fl) "Helvetica" else "TimesRoman"
                    else -> "Helvetica"
                }
                // A font named "Arial-BoldMT" counts as bold.
                val bold = listOf("bold", "black", "heavy", "semibold", "demi").any { it in fl }
                // x1 and the baseline come from the first non-blank glyph, and x2 is the largest
                // right edge of any non-blank glyph.
                out += Line(text, words.first().xDirAdj,
                    words.maxOf { it.xDirAdj + it.widthDirAdj }, words[0].yDirAdj,
                    fs, fam, bold)
            }
            buf.clear()
        }
        val buf = ArrayList<TextPosition>()
        for (c in glyphs) {
            // The comparison glyph ignores blanks, so spaces never decide a split.
            val prev = buf.lastOrNull { !(it.unicode ?: "").isBlank() }
            if (prev != null) {
                val fs = max(1f, prev.fontSizeInPt)
                // A new line starts when the baseline moves or the horizontal
                // gap to the previous glyph is too wide.
                val split = abs(c.yDirAdj - prev.yDirAdj) > fs * 0.4f ||
                    c.xDirAdj - (prev.xDirAdj + prev.widthDirAdj) > fs * 2.5f
                if (split) flush(buf)
            }
            buf += c
        }
        /**
         * Emits the last buffered line, which the loop itself never flushes.
         */
        flush(buf)
        return out
    }
}
