/*
 * Pulls per-character boxes and a parallel search string out of one PDF page with PDFBox, caches
 * the result per page, and turns search hits, regex hits and drag selections into highlight
 * rectangles. page() opens the document on first use and builds a Pg whose map links each text
 * position back to a box. find and findRegex search a lowercased copy of that text, collect the
 * boxes behind each hit and merge them into one rectangle per line. close releases the document
 * and empties the cache, so a later call reopens the file.
 */
package de.sydaro.pdfstift

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Zeichen-genauer Text einer PDF-Seite: für Drag-Selektion (rects) und für
 *  Markieren aller Treffer einer Suche (find). Lazy pro Seite geladen. */
class PageText(private val file: File) {

    /**
     * text and map always have the same length; each map entry is an index into chars, or -1 for
     * inserted spaces and characters without a box.
     */
    private class Pg(
        val chars: List<CharBox>,
        val text: String,      // Text in PDF-Reihenfolge
        val map: IntArray      // text[i] stammt aus chars[map[i]] (-1 = ohne Zeichen)
    )

    private var doc: PDDocument? = null
    private val pages = HashMap<Int, Pg>()

    /**
     * page() and close() lock on the same instance because both change doc and pages.
     */
    @Synchronized
    private fun page(index: Int): Pg = pages.getOrPut(index) {
        // Any failure during loading or extraction caches an empty page, so that page is not
        // retried until close() clears the cache.
        runCatching {
            val d = doc ?: PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly()).also { doc = it }
            val chars = ArrayList<CharBox>()
            val sb = StringBuilder()
            val map = ArrayList<Int>()
            val st = object : PDFTextStripper() {
                // Quelle für Treffer sind die einzelnen Zeichen, nicht PDFBox' Wort-Strings.
                // Zeichen ohne Breite oder leere Zeichen bekommen keine Box (Index -1).
                override fun writeString(text: String?, tp: List<TextPosition>?) {
                    if (tp != null) for (pos in tp) {
                        val u = pos.unicode ?: continue
                        // The box height is the larger of the font size and the glyph height, and
                        // its top sits 0.8 of that height above the baseline; for yDirAdj 100 and
                        // size 10 the box spans y 92 to 102.
                        val size = maxOf(pos.fontSizeInPt, pos.heightDir)
                        val wd = pos.widthDirAdj
                        val ci = if (wd > 0f && u.isNotBlank()) {
                            chars.add(CharBox(pos.xDirAdj, pos.yDirAdj - size * 0.8f, wd, size))
                            chars.size - 1
                        } else -1
                        // A position whose unicode has several chars writes all of them with the
                        // same box index.
                        for (ch in u) {
                            sb.append(ch)
                            map.add(ci)
                        }
                    }
                    // Appending a space after each written string keeps words apart in the search
                    // text; its -1 entry means it yields no box.
                    sb.append(' ')
                    map.add(-1)
                }
            }
            // This keeps content-stream order, so text and chars stay in the same sequence.
            st.sortByPosition = false
            // PDFBox counts pages from 1, while index starts at 0.
            st.startPage = index + 1
            st.endPage = index + 1
            st.getText(d)
            Pg(chars, sb.toString(), map.toIntArray())
        }.getOrElse { Pg(emptyList(), "", IntArray(0)) }
    }

    /** Alle Zeichen-Boxen einer Seite. */
    fun chars(index: Int): List<CharBox> = page(index).chars

    /** Alle Treffer von [q] auf der Seite, je Treffer Rechtecke [x,y,w,h, x,y,w,h, …] (gekappt). */
    fun find(index: Int, q: String): List<List<Float>> {
        val pc = page(index)
        if (q.isBlank() || pc.text.isEmpty()) return emptyList()
        val hay = norm(pc.text)
        val needle = norm(q.trim())
        val out = ArrayList<List<Float>>()
        var from = 0
        while (true) {
            val p = hay.indexOf(needle, from)
            // Once more than 200 hits are collected the loop stops, so at most 201 are returned.
            if (p < 0 || out.size > 200) break
            val ids = ArrayList<Int>()
            // getOrNull skips positions past the end of map.
            for (i in p until p + needle.length) pc.map.getOrNull(i)?.let { if (it >= 0) ids.add(it) }
            val unique = ids.distinct()
            if (unique.isNotEmpty()) out.add(merge(unique.map { pc.chars[it] }))
            // The search resumes after the hit, so overlapping hits are not reported; "aa" in
            // "aaa" gives one.
            from = p + needle.length
        }
        return out
    }

    /** Alle Regex-Treffer, je Treffer Rechtecke [x,y,w,h,…]; null, wenn die Seite keinen Text hat.
     *  pats = Regex + Zusatz-Validator für den gefundenen Text. Merging wie bei find(). */
    fun findRegex(index: Int, pats: List<Pair<Regex, (String) -> Boolean>>): List<List<Float>>? {
        val pc = page(index)
        // Returns null for a page without text, but an empty list for a page with text and no
        // hits.
        if (pc.text.isBlank()) return null
        val hay = norm(pc.text)
        val out = ArrayList<List<Float>>()
        for ((rx, test) in pats) for (m in rx.findAll(hay)) {
            // Empty matches are skipped. Past 2000 results, later matches are skipped while every
            // pattern is still iterated.
            if (m.value.isEmpty() || !test(m.value) || out.size > 2000) continue
            val ids = ArrayList<Int>()
            for (i in m.range) pc.map.getOrNull(i)?.let { if (it >= 0) ids.add(it) }
            val unique = ids.distinct()
            if (unique.isNotEmpty()) out.add(merge(unique.map { pc.chars[it] }))
        }
        return out
    }

    /** Vergleichstext: lowercase, geschützte Leerzeichen als normale Leerzeichen. */
    private fun norm(s: String) = s.lowercase(Locale.ROOT).replace('\u00A0', ' ')

    @Synchronized
    fun close() {
        try { doc?.close() } catch (e: Exception) {}
        doc = null
        pages.clear()
    }

    companion object {
        private fun nearest(c: List<CharBox>, x: Float, y: Float): Int {
            var best = -1; var bd = Float.MAX_VALUE
            for ((i, box) in c.withIndex()) {
                val dx = when { x < box.x -> box.x - x; x > box.x + box.w -> x - box.x - box.w; else -> 0f }
                val dy = when { y < box.y -> box.y - y; y > box.y + box.h -> y - box.y - box.h; else -> 0f }
                // The distance is measured to the box edge and is 0 inside the box; a point 10 to
                // the right and 5 below gives hypot(10, 10) ≈ 14.1.
                val d = hypot(dx, dy * 2)   // vertikaler Abstand doppelt gewichtet
                if (d < bd) { bd = d; best = i }
            }
            return if (bd < 40f) best else -1   // nicht weiter weg als 40
        }

        /** Aufeinanderfolgende Zeichen-Boxen einer Zeile → Rechtecke [x,y,w,h,…]. */
        fun merge(c: List<CharBox>): List<Float> {
            val lines = ArrayList<FloatArray>() // x,y,w,h
            for (b in c) {
                val last = lines.lastOrNull()
                // A box joins the last rectangle when its y is within half its height, it starts
                // at most 1 left of the rectangle, and the gap to the rectangle's right edge is
                // under twice its height; for a rectangle at x 10, w 20 and a box at x 35, h 10,
                // the gap is 5 < 20, so they join.
                if (last != null && abs(last[1] - b.y) < b.h * 0.5f && b.x >= last[0] - 1 && b.x - (last[0] + last[2]) < b.h * 2) {
                    // Rechteck um die neue Box erweitern
                    val right = maxOf(last[0] + last[2], b.x + b.w)
                    val bottom = maxOf(last[1] + last[3], b.y + b.h)
                    // bottom is computed before the top moves up, so the new height still reaches
                    // the old bottom.
                    last[1] = minOf(last[1], b.y); last[3] = bottom - last[1]; last[2] = right - last[0]
                } else lines.add(floatArrayOf(b.x, b.y, b.w, b.h))
            }
            return lines.flatMap { listOf(it[0], it[1], it[2], it[3]) }
        }

        /** Zeichen zwischen den Punkten a und b → Rechtecke [x,y,w,h,…], auf zwei Nachkommastellen gerundet. */
        fun rects(c: List<CharBox>, ax: Float, ay: Float, bx: Float, by: Float): List<Float> {
            if (c.isEmpty()) return emptyList()
            var i0 = nearest(c, ax, ay); var i1 = nearest(c, bx, by)
            if (i0 < 0 || i1 < 0) return emptyList()
            // The swap makes dragging backwards select the same characters, in extraction order,
            // as dragging forwards.
            if (i0 > i1) { val t = i0; i0 = i1; i1 = t }
            val out = ArrayList<FloatArray>() // x,y,w,h
            for (idx in i0..i1) {
                val b = c[idx]
                val last = out.lastOrNull()
                if (last != null && abs(last[1] - b.y) < b.h * 0.5f && b.x >= last[0] - 1 && b.x - (last[0] + last[2]) < b.h * 2) {
                    val right = maxOf(last[0] + last[2], b.x + b.w)
                    val bottom = maxOf(last[1] + last[3], b.y + b.h)
                    last[1] = minOf(last[1], b.y); last[3] = bottom - last[1]; last[2] = right - last[0]
                } else out.add(floatArrayOf(b.x, b.y, b.w, b.h))
            }
            // Rounds to two decimals, e.g. 3.14159 becomes 3.14.
            fun r2(v: Float) = (v * 100).roundToInt() / 100f
            return out.flatMap { listOf(r2(it[0]), r2(it[1]), r2(it[2]), r2(it[3])) }
        }
    }
}
