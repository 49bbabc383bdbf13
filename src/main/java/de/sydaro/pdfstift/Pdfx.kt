/*
 * Reads and rewrites PDF page content with PDFBox. displayMatrix maps points on the shown page,
 * which is rotated, has y pointing down and its origin top-left, into PDF user space, and its
 * inverse maps them back. Scan parses one page's content stream into tokens and replays the
 * graphics and text state operators it knows. From that it records text runs and image placements
 * in display coordinates, each tied to the token index of its operator. removeOps builds a token
 * list without chosen operators, writeContent stores such a list as the page's new content, and
 * mark/markPage flag changed objects for incremental saving.
 */
package de.sydaro.pdfstift

import android.graphics.Color
import android.graphics.RectF
import com.tom_roush.pdfbox.contentstream.operator.Operator
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSBase
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSFloat
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSNumber
import com.tom_roush.pdfbox.cos.COSString
import com.tom_roush.pdfbox.cos.COSUpdateInfo
import com.tom_roush.pdfbox.pdfparser.PDFStreamParser
import com.tom_roush.pdfbox.pdfwriter.ContentStreamWriter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDStream
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.form.PDFormXObject
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.util.Matrix
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Backend-Analyse eines Seiteninhalts (tokenweise). Beschreibt alles in
 * DISPLAY-Koordinaten (gedrehte Seite, y abwärts, Ursprung oben-links).
 */
object Pdfx {

    // ---------------------------------------------------------------------
    // Koordinaten: PDF user space (y aufwärts) → angezeigte Seite (y abwärts)
    // ---------------------------------------------------------------------

    fun displayMatrix(page: PDPage): Matrix {
        // The returned matrix goes from display to user space and uses only the crop box corners.
        // For rotation 0 on a 0,0,612,792 box, display (10,20) maps to user (10,772).
        val box = page.cropBox
        val llx = box.lowerLeftX
        val lly = box.lowerLeftY
        val urx = box.upperRightX
        val ury = box.upperRightY
        // The rotation is normalised into 0..359 so that, for example, -90 selects the 270 case.
        // Values that are not multiples of 90 fall to the unrotated branch.
        return when (((page.rotation % 360) + 360) % 360) {
            90 -> Matrix(0f, 1f, 1f, 0f, llx, lly)
            180 -> Matrix(-1f, 0f, 0f, 1f, urx, lly)
            270 -> Matrix(0f, -1f, -1f, 0f, urx, ury)
            else -> Matrix(1f, 0f, 0f, -1f, llx, ury)
        }
    }

    // Wendet die Matrix auf den Punkt (x, y) an.
    fun tx(m: Matrix, x: Float, y: Float): FloatArray =
        floatArrayOf(
            m.scaleX * x + m.shearX * y + m.translateX,
            m.shearY * x + m.scaleY * y + m.translateY
        )

    /**
     * Computes the closed-form inverse of the 2x3 affine matrix from its determinant, using
     * PDFBox's naming: scaleX=a, shearY=b, shearX=c, scaleY=d.
     */
    fun inverse(m: Matrix): Matrix {
        val a = m.scaleX; val b = m.shearY; val c = m.shearX
        val d = m.scaleY; val e = m.translateX; val f = m.translateY
        val det = a * d - b * c
        // A singular or nearly singular matrix yields the identity instead of dividing by about
        // zero.
        if (abs(det) < 1e-12f) return Matrix()
        return Matrix(
            d / det, -b / det, -c / det, a / det,
            (c * f - d * e) / det, (b * e - a * f) / det
        )
    }

    /**
     * Goes from user space to display space by inverting the display matrix.
     */
    fun toDisplay(page: PDPage, px: Float, py: Float): FloatArray =
        tx(inverse(displayMatrix(page)), px, py)

    /**
     * Maps the top-left and bottom-right display corners into user space and returns x, y, width,
     * height from the lower corner. On an unrotated 612x792 box, the rect 10,20,110,70 gives
     * p1=(10,772) and p2=(110,722), so the result is [10,722,100,50].
     */
    fun toUserRect(page: PDPage, r: RectF): FloatArray {
        val dm = displayMatrix(page)
        val p1 = tx(dm, r.left, r.top)
        val p2 = tx(dm, r.right, r.bottom)
        return floatArrayOf(
            min(p1[0], p2[0]), min(p1[1], p2[1]),
            abs(p2[0] - p1[0]), abs(p2[1] - p1[1])
        )
    }

    // ---------------------------------------------------------------------
    // Inkrementelles Speichern: geänderte Objekte als aktualisierungsbedürftig
    // markieren (COSUpdateInfo).
    // ---------------------------------------------------------------------

    fun mark(o: Any?) {
        // Objects that do not implement COSUpdateInfo are ignored, including null.
        if (o is COSUpdateInfo) o.isNeedToBeUpdated = true
    }

    /**
     * Flags the page dictionary and its Contents entry. It also flags the resources with their
     * Font, ExtGState and XObject subdictionaries, every ancestor page-tree node and the catalog,
     * so an incremental save writes them again.
     */
    fun markPage(doc: PDDocument, page: PDPage) {
        mark(page.cosObject)
        mark(page.cosObject.getDictionaryObject(COSName.CONTENTS))
        val res = page.resources
        mark(res?.cosObject)
        res?.cosObject?.let { rd ->
            for (key in listOf(COSName.FONT, COSName.EXT_G_STATE, COSName.XOBJECT)) {
                mark(rd.getDictionaryObject(key))
            }
        }
        // Follows Parent links until one is missing or is not a dictionary.
        var parent = page.cosObject.getDictionaryObject(COSName.PARENT) as? COSDictionary
        while (parent != null) {
            mark(parent)
            parent = parent.getDictionaryObject(COSName.PARENT) as? COSDictionary
        }
        mark(doc.documentCatalog.cosObject)
    }

    // ---------------------------------------------------------------------
    // Fonts (eingebaute Standard-14)
    // ---------------------------------------------------------------------

    fun stdFont(family: String, bold: Boolean, italic: Boolean = false): PDType1Font = when (family) {
        "TimesRoman" -> when {
            bold && italic -> PDType1Font.TIMES_BOLD_ITALIC
            bold -> PDType1Font.TIMES_BOLD
            italic -> PDType1Font.TIMES_ITALIC
            else -> PDType1Font.TIMES_ROMAN
        }
        "Courier" -> when {
            bold && italic -> PDType1Font.COURIER_BOLD_OBLIQUE
            bold -> PDType1Font.COURIER_BOLD
            italic -> PDType1Font.COURIER_OBLIQUE
            else -> PDType1Font.COURIER
        }
        else -> when {
            // Any family other than TimesRoman or Courier, an empty or misspelled name included,
            // falls back to Helvetica.
            bold && italic -> PDType1Font.HELVETICA_BOLD_OBLIQUE
            bold -> PDType1Font.HELVETICA_BOLD
            italic -> PDType1Font.HELVETICA_OBLIQUE
            else -> PDType1Font.HELVETICA
        }
    }

    /** Ersetzt typografische Zeichen durch ASCII und Zeichen, die der Font nicht encoden kann, durch '?'. */
    fun encodable(f: PDFont, s: String): String {
        val sb = StringBuilder()
        for (ch in s) {
            // Typographic quotes, dashes and the no-break space are mapped to ASCII before the
            // encode check. Each UTF-16 char is tested on its own.
            val c = when (ch) {
                '\u00A0' -> ' '
                '\u2018', '\u2019' -> '\''
                '\u201C', '\u201D', '\u201E' -> '"'
                '\u2013', '\u2014' -> '-'
                else -> ch
            }
            // Encoding is used only as a test. A char the font rejects with an exception becomes
            // '?', while the rest of the string is kept.
            try {
                f.encode(c.toString())
                sb.append(c)
            } catch (_: Exception) { sb.append('?') }
        }
        return sb.toString()
    }

    fun rgb(hex: String): FloatArray {
        // An unparsable colour string gives black. "#FF8000" gives [1.0, 0.502, 0.0].
        val c = try { Color.parseColor(hex) } catch (_: Exception) { Color.BLACK }
        return floatArrayOf(Color.red(c) / 255f, Color.green(c) / 255f, Color.blue(c) / 255f)
    }

    /** Ersetzt den Seiteninhalt durch einen neuen Flate-komprimierten Content-Stream aus den Tokens. */
    fun writeContent(doc: PDDocument, page: PDPage, tokens: List<Any>) {
        // A fresh stream written through Flate replaces the whole Contents entry, so every earlier
        // content stream of the page is dropped.
        val stream = PDStream(doc)
        stream.createOutputStream(COSName.FLATE_DECODE).use { out ->
            ContentStreamWriter(out).writeTokens(tokens)
        }
        page.setContents(stream)
    }

    /**
     * Wraps floats as COSFloat operands for building tokens.
     */
    fun cosNumbers(vararg v: Float): List<COSBase> = v.map { COSFloat(it) }

    // ---------------------------------------------------------------------
    // Analyse des Content-Streams
    // ---------------------------------------------------------------------

    class Show(
        val idx: Int,          // Operatorindex der Zeile
        val x: Float, val y: Float, val x2: Float, val y2: Float, // DISPLAY-coords
        val fs: Float          // angezeigte Schriftgröße (Punkte)
    )

    /**
     * The ctm is a clone, so later changes to the scanner's state cannot alter it. The box is the
     * bounding box of the CTM's unit square.
     */
    class Img(
        val idx: Int,          // Operatorindex (BI oder Do)
        val ctm: Matrix,       // konkatenierte CTM als Zeichnung gesetzt wurde
        val name: COSName?,    // Do-Ressourcenname (null bei BI)
        val box: RectF,        // Bild-Einheitsquadrat, in DISPLAY-Koordinaten gerechnet
        val inline: Boolean    // Inline-Bild (BI...ID...EI)
    )

    /**
     * Construction parses and analyses at once, so shows, imgs and tokens are filled once the
     * constructor returns. tokens is a mutable copy of the parser's list.
     */
    class Scan(val page: PDPage) {
        val tokens: MutableList<Any>
        val shows = ArrayList<Show>()
        val imgs = ArrayList<Img>()
        /**
         * Declared before the init block so it is already set when run() calls disp. It reflects
         * the crop box and rotation at construction time.
         */
        private val inv: Matrix = inverse(displayMatrix(page))

        init {
            val parser = PDFStreamParser(page)
            parser.parse()
            tokens = ArrayList(parser.tokens)
            run()
        }

        /**
         * A missing or non-numeric operand reads as 0.
         */
        private fun num(o: Any?) = (o as? COSNumber)?.floatValue() ?: 0f

        /**
         * Takes a point through m into user space, then through inv into display space.
         */
        private fun disp(m: Matrix, x: Float, y: Float): FloatArray {
            val u = tx(m, x, y)
            return tx(inv, u[0], u[1])
        }

        /**
         * Holds the part of the graphics state that q/Q saves. copy clones the CTM and builds a
         * separate object, so later assignments on the live state leave saved entries unchanged.
         */
        private class St(
            var ctm: Matrix, var font: PDFont?, var fs: Float,
            var tc: Float, var tw: Float, var th: Float, var tl: Float, var rise: Float
        ) {
            fun copy() = St(ctm.clone(), font, fs, tc, tw, th, tl, rise)
        }

        private fun run() {
            val res = page.resources
            // Starts with identity CTM, no font, size 12 and 100% horizontal scaling. The text
            // matrices live outside St, so q/Q does not restore them.
            var gs = St(Matrix(), null, 12f, 0f, 0f, 1f, 0f, 0f)
            val stack = ArrayList<St>()
            var tm = Matrix()
            var tlm = Matrix()
            val args = ArrayList<Any>()

            // Pre-multiplies the translation, so the offset is applied in the current line's text
            // space. The text matrix then restarts at the new line start.
            fun td(tx: Float, ty: Float) {
                tlm = Matrix.getTranslateInstance(tx, ty).multiply(tlm)
                tm = tlm.clone()
            }

            // The start point is taken before the advance, and the end point after all glyphs.
            fun show(idx: Int, bytes: ByteArray) {
                val m = tm.multiply(gs.ctm)
                val o = disp(m, 0f, gs.rise)
                val f = gs.font
                if (f != null) {
                    try {
                        val input = bytes.inputStream()
                        // Bytes are read as codes one at a time. The byte count each code consumed
                        // decides whether word spacing applies, which happens only for a
                        // single-byte code 32.
                        while (input.available() > 0) {
                            val before = input.available()
                            val code = f.readCode(input)
                            val single = (before - input.available()) == 1
                            val wx = f.getWidth(code) / 1000f
                            // For a glyph width of 500, size 12, Tc 0 and Th 1, the advance is
                            // 500/1000*12 = 6 units. An exception stops the advance at the glyph
                            // reached, and a null font gives no advance, so start and end
                            // coincide.
                            tm = Matrix.getTranslateInstance(
                                (wx * gs.fs + gs.tc + if (single && code == 32) gs.tw else 0f) * gs.th, 0f
                            ).multiply(tm)
                        }
                    } catch (_: Exception) {}
                }
                val e = disp(tm.multiply(gs.ctm), 0f, gs.rise)
                val sm = tm.multiply(gs.ctm)
                // The displayed size is the length of the text-space y unit vector under text and
                // CTM, times the font size, at least 1. A CTM scaling by 2 with size 12 gives 24.
                val scale = hypot(sm.shearX.toDouble(), sm.scaleY.toDouble()).toFloat()
                shows.add(Show(idx, o[0], o[1], e[0], e[1], max(1f, scale * gs.fs)))
            }

            // Non-operator tokens collect as operands until the next operator consumes them. Every
            // operator clears them, even one without a name.
            tokens.forEachIndexed { i, tok ->
                if (tok !is Operator) { args.add(tok); return@forEachIndexed }
                val ops = ArrayList(args)
                args.clear()
                val op = tok.name ?: return@forEachIndexed
                when (op) {
                    "q" -> stack.add(gs.copy())
                    "Q" -> if (stack.isNotEmpty()) gs = stack.removeAt(stack.size - 1)
                    "cm" -> if (ops.size >= 6) {
                        // The new matrix is multiplied in front of the current CTM.
                        gs.ctm = Matrix(num(ops[0]), num(ops[1]), num(ops[2]), num(ops[3]), num(ops[4]), num(ops[5]))
                            .multiply(gs.ctm)
                    }
                    "BT" -> { tm = Matrix(); tlm = Matrix() }
                    "Tm" -> if (ops.size >= 6) {
                        tlm = Matrix(num(ops[0]), num(ops[1]), num(ops[2]), num(ops[3]), num(ops[4]), num(ops[5]))
                        tm = tlm.clone()
                    }
                    "Td" -> if (ops.size >= 2) td(num(ops[0]), num(ops[1]))
                    "TD" -> if (ops.size >= 2) { gs.tl = -num(ops[1]); td(num(ops[0]), num(ops[1])) }
                    "T*" -> td(0f, -gs.tl)
                    "TL" -> gs.tl = num(ops.getOrNull(0))
                    "Tc" -> gs.tc = num(ops.getOrNull(0))
                    "Tw" -> gs.tw = num(ops.getOrNull(0))
                    "Tz" -> gs.th = num(ops.getOrNull(0)) / 100f
                    "Ts" -> gs.rise = num(ops.getOrNull(0))
                    "Tf" -> if (ops.size >= 2) {
                        // The size is set even when the font lookup fails, in which case later
                        // shows have no advance.
                        gs.fs = num(ops[1])
                        gs.font = try {
                            val n = ops[0]
                            if (n is COSName && res != null) res.getFont(n) else null
                        } catch (_: Exception) { null }
                    }
                    "Tj" -> ops.lastOrNull()?.let { if (it is COSString) show(i, it.bytes) }
                    "'" -> { td(0f, -gs.tl); ops.lastOrNull()?.let { if (it is COSString) show(i, it.bytes) } }
                    "\"" -> {
                        if (ops.size >= 3) { gs.tw = num(ops[0]); gs.tc = num(ops[1]) }
                        td(0f, -gs.tl); ops.lastOrNull()?.let { if (it is COSString) show(i, it.bytes) }
                    }
                    "TJ" -> ops.lastOrNull()?.let { arr ->
                        if (arr is COSArray) {
                            // Captures the start before any element moves the text matrix.
                            val s0 = disp(tm.multiply(gs.ctm), 0f, gs.rise)
                            val first = shows.size
                            for (k in 0 until arr.size()) {
                                when (val el = arr.getObject(k)) {
                                    is COSString -> show(i, el.bytes)
                                    is COSNumber -> tm = Matrix.getTranslateInstance(
                                        -el.floatValue() / 1000f * gs.fs * gs.th, 0f
                                    ).multiply(tm)
                                }
                            }
                            // compacte Zeile aus allen zu diesem op geschriebenen Shows
                            if (shows.size > first) {
                                // All runs written by this TJ are collapsed into one Show from the
                                // saved start to the last run's end, with the largest font size.
                                // For [(Hel) -250 (lo)] at size 12, the number moves 3 units
                                // forward and the two runs become one. An array with no strings
                                // adds nothing.
                                val last = shows.last()
                                val fs0 = shows.subList(first, shows.size).let { seg ->
                                    seg.drop(1).fold(seg.first().fs) { a, s -> max(a, s.fs) }
                                }
                                while (shows.size > first) shows.removeAt(shows.size - 1)
                                shows.add(Show(i, s0[0], s0[1], last.x2, last.y2, fs0))
                            }
                        }
                    }
                    "Do" -> ops.lastOrNull()?.let { n ->
                        if (n is COSName) {
                            // A failing lookup counts as no XObject, so nothing is recorded.
                            val x = try { res?.getXObject(n) } catch (_: Exception) { null }
                            if (x is PDImageXObject) {
                                val m = gs.ctm.clone()
                                // Only image XObjects are recorded. Content inside forms is not
                                // scanned, so images drawn there do not appear in imgs.
                                imgs.add(Img(i, m, n, unitBox(gs.ctm), false))
                            } else if (x is PDFormXObject) {
                                // Formulare werden nicht als Bild erfasst
                            }
                        }
                    }
                    "BI" -> imgs.add(Img(i, gs.ctm.clone(), null, unitBox(gs.ctm), true))
                    else -> {}
                }
            }
        }

        private fun unitBox(m: Matrix): RectF {
            // Transforms all four corners, because rotation or shear can put any of them at an
            // extreme.
            val pts = listOf(disp(m, 0f, 0f), disp(m, 1f, 0f), disp(m, 0f, 1f), disp(m, 1f, 1f))
            return RectF(pts.minOf { it[0] }, pts.minOf { it[1] }, pts.maxOf { it[0] }, pts.maxOf { it[1] })
        }

        /** Liefert die Tokens ohne die markierten Operatoren samt ihren Operanden. */
        fun removeOps(idxs: Collection<Int>): List<Any> {
            // Each index also takes every preceding non-operator token back to the previous
            // operator or the list start, i.e. its operands. Removing the cm in [1 0 0 1 5 5 cm]
            // drops all seven tokens. Indices are expected to be valid token indices.
            val rm = HashSet<Int>()
            for (i in idxs) {
                rm.add(i)
                var k = i - 1
                while (k >= 0 && tokens[k] !is Operator) { rm.add(k); k-- }
            }
            // Returns a new list and leaves tokens unchanged, so the indices in shows and imgs
            // stay valid for further calls.
            return tokens.filterIndexed { k, _ -> k !in rm }
        }
    }
}
