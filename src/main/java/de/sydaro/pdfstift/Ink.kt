/*
 * Draws annotation strokes that are stored as JSON objects onto an Android Canvas, and computes
 * their bounds and hit tests. draw looks at the type "t" and rotates text and image blocks about
 * their centre only when needed, and drawPlain then paints each type. Point data is a flat float
 * array: pen and marker strokes use x,y,pressure triples, text markings use left,top,width,height
 * quadruples, and shapes and blocks read leading coordinate pairs. Pen and marker paths are built
 * once and kept in an unsynchronized cache keyed by the stroke id until forget drops them. The
 * Paint objects are shared, so each drawing step sets the colour and width it needs before
 * painting.
 */
package de.sydaro.pdfstift

import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Vektor-Renderer für die Stroke-Listen. Nur Canvas & Paths.
 * Baut aus den Punktelisten glatte Pfade (variable Strichstärke je Abschnitt).
 */
object Ink {

    /**
     * Shared outline paint used by pen strokes, shapes, underline and strike lines, text borders
     * and the note icon. Each user sets colour and width first.
     */
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * On API 29 and above, multiply blending darkens the content underneath instead of covering
     * it. Older versions fall back to plain alpha blending.
     */
    private val hl = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        if (Build.VERSION.SDK_INT >= 29) blendMode = BlendMode.MULTIPLY
    }
    // Text-Marker: multiply, kräftig deckend
    private val txHl = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        if (Build.VERSION.SDK_INT >= 29) blendMode = BlendMode.MULTIPLY
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG)
    private val imgPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Holds the paths built for pen and marker strokes, keyed by the "id" string. An entry stays
     * until forget is called, so a stroke whose points change under the same id keeps drawing its
     * old path.
     */
    private val cache = HashMap<String, Built>()

    /** Default-Strichstärken für Stift und Marker. */
    val PEN_W = floatArrayOf(0.9f, 1.6f, 2.8f)
    val HL_W = floatArrayOf(8f, 13f, 20f)

    /**
     * A colour string that cannot be parsed becomes black. A missing "c" uses the dark grey
     * default instead.
     */
    fun color(s: JSONObject): Int = try {
        Color.parseColor(s.optString("c", "#1A1A1A"))
    } catch (_: Exception) {
        Color.BLACK
    }

    /**
     * A missing "pts" array gives an empty result, and non-numeric entries read as 0.
     */
    fun pts(s: JSONObject): FloatArray {
        val a = s.optJSONArray("pts") ?: return FloatArray(0)
        return FloatArray(a.length()) { a.optDouble(it, 0.0).toFloat() }
    }

    /**
     * Holds (path, stroke width) pairs. Pen strokes hold one pair per run of equal width. Marker
     * strokes hold a single pair whose width is not used.
     */
    private class Built(val parts: List<Pair<Path, Float>>)

    /** Zeichenreihenfolge: Bilder · Textmarker · Marker · übrige Striche/Formen · Textfelder. */
    fun rank(s: JSONObject): Int = when {
        /**
         * Lower ranks are meant to be drawn first: images at -1 sit under everything and text
         * boxes at 3 sit on top. Pen strokes, shapes and any unknown type get 2.
         */
        s.optString("t") == "img" -> -1
        s.optString("t") == "tx" && s.optString("k") == "hl" -> 0
        s.optString("t") == "hl" -> 1
        s.optString("t") == "txt" -> 3
        else -> 2
    }

    fun forget(id: String) {
        cache.remove(id)
    }

    /**
     * An embedded object with type "ob" is only painted when its "e" object is a formula. Every
     * other embedded object draws nothing.
     */
    fun draw(c: Canvas, s: JSONObject) {
        val t = s.optString("t", "pen")
        // Eingebettetes Objekt: nur Formeln werden gezeichnet
        if (t == "ob") {
            s.optJSONObject("e")?.let {
                if (it.optString("t") == "math") MathInk.draw(c, it)
            }
            return
        }
        val p = pts(s)
        val col = color(s)
        // Canvas.rotate takes degrees, so "r" is read as degrees.
        val rot = s.optDouble("r", 0.0).toFloat()
        // Freitext/Bilder drehen optional um die Blockmitte — nur
        // dann Canvas-Transformation, sonst direkt (kein save/restore)
        if ((t == "txt" || t == "img") && abs(rot) > 0.01f && p.size >= 2) {
            // The pivot is the start point plus half the block size. For example, p=(10,20) with
            // bw=100 and bh=40 gives a pivot of (60,40).
            val cx = p[0] + s.optDouble("bw", 0.0).toFloat() / 2f
            val cy = p[1] + s.optDouble("bh", 0.0).toFloat() / 2f
            c.save(); c.rotate(rot, cx, cy)
            drawPlain(c, s, t, p, col)
            c.restore()
        } else drawPlain(c, s, t, p, col)
    }

    private fun drawPlain(c: Canvas, s: JSONObject, t: String, p: FloatArray, col: Int) {
        when (t) {
            "img" -> {
                if (p.size < 2) return
                val l = p[0]
                val tp = p[1]
                val w = s.optDouble("bw", 100.0).toFloat()
                val h = s.optDouble("bh", 100.0).toFloat()
                val dst = RectF(l, tp, l + w, tp + h)
                // When Images has no bitmap for "src", a light grey placeholder rectangle fills
                // the same area.
                val bmp = Images.get(s.optString("src"))
                if (bmp != null) c.drawBitmap(bmp, null, dst, imgPaint)
                else c.drawRect(dst, fill.apply { color = Color.parseColor("#EEF0F5") })
            }
            "pen" -> drawPen(c, s, p, col)
            "hl" -> {
                // The marker needs at least one full x,y,pressure triple.
                if (p.size < 3) return
                hl.color = col; hl.alpha = 102 // opacity .4
                hl.strokeWidth = s.optDouble("w", 13.0).toFloat()
                val id = s.optString("id")
                // The path is built only on the first draw for this id. Width and colour are set
                // on the paint for every draw, so they can change without rebuilding the path.
                val built = cache.getOrPut(id) {
                    val path = Path()
                    path.moveTo(p[0], p[1])
                    // The index starts at the second point and steps by 3, so pressure values are
                    // skipped and the marker ignores pressure.
                    var i = 3
                    while (i + 1 < p.size) {
                        path.lineTo(p[i], p[i + 1]); i += 3
                    }
                    // A single point gets a tiny segment so the round cap has something to render
                    // as a dot.
                    if (p.size == 3) path.lineTo(p[0] + 0.01f, p[1])
                    Built(listOf(path to 0f))
                }
                c.drawPath(built.parts[0].first, hl)
            }
            "tx" -> {
                val k = s.optString("k", "hl")
                var i = 0
                // Each loop pass reads one quadruple. An incomplete quadruple at the end is
                // ignored.
                while (i + 3 < p.size) {
                    val l = p[i]; val tp = p[i + 1]; val w = p[i + 2]; val h = p[i + 3]
                    if (k == "ul" || k == "st") {
                        // The underline sits at 94% of the box height and the strike line at 56%.
                        // For example, top 100 and height 10 give y 109.4 or 105.6, with width
                        // max(1.2, 0.85) = 1.2.
                        val y = tp + h * (if (k == "ul") 0.94f else 0.56f)
                        pen.color = col
                        pen.strokeWidth = max(1.2f, h * 0.085f)
                        // BUTT caps make the line end exactly at l and l+w. The cap is set back to
                        // ROUND afterwards because other drawing reuses this paint.
                        pen.strokeCap = Paint.Cap.BUTT
                        c.drawLine(l, y, l + w, y, pen)
                        pen.strokeCap = Paint.Cap.ROUND
                    } else {
                        // Alpha is set after the colour because setting the colour also replaces
                        // the alpha.
                        txHl.color = col; txHl.alpha = 217 // opacity .85
                        c.drawRect(l, tp, l + w, tp + h, txHl)
                    }
                    i += 4
                }
            }
            "txt" -> {
                if (p.size < 2) return
                // A note is drawn only as the icon at the start point, and its text is not
                // painted.
                val isNote = s.optInt("nt") == 1
                if (isNote) { drawNote(c, p[0], p[1], col); return }
                val fs = s.optDouble("fs", 14.0).toFloat()
                val bw = s.optDouble("bw", 0.0).toFloat()
                val bh = s.optDouble("bh", 0.0).toFloat()
                // The background and border extend 30% of the font size around the block, for
                // example 4.2 at size 14.
                val pad = fs * 0.3f
                // An unreadable background or border colour is skipped, as a missing one.
                s.optString("bg").takeIf { it.startsWith("#") }?.let { try { Color.parseColor(it) } catch (_: Exception) { null } }?.let {
                    c.drawRect(p[0] - pad, p[1] - pad, p[0] + bw + pad, p[1] + bh + pad,
                        fill.apply { color = it })
                }
                s.optString("bo").takeIf { it.startsWith("#") }?.let { try { Color.parseColor(it) } catch (_: Exception) { null } }?.let {
                    pen.color = it
                    pen.strokeWidth = max(1f, fs * 0.07f)
                    c.drawRect(p[0] - pad, p[1] - pad, p[0] + bw + pad, p[1] + bh + pad, pen)
                }
                text.color = col; text.textSize = fs
                // The style flags combine, so bold plus italic gives BOLD_ITALIC.
                val style = (if (s.optInt("b") == 1) Typeface.BOLD else 0) or
                    (if (s.optInt("i") == 1) Typeface.ITALIC else 0)
                val tf = s.optString("ff")
                text.typeface = Typeface.create(
                    when (tf) { "serif" -> Typeface.SERIF; "mono" -> Typeface.MONOSPACE; else -> Typeface.SANS_SERIF },
                    style
                )
                val align = s.optString("al")
                // Lines break only at newline characters, and there is no wrapping to the width
                // bw.
                val lines = s.optString("text").split("\n")
                lines.forEachIndexed { idx, line ->
                    val tw = text.measureText(line)
                    val dx = when (align) {
                        "c" -> (bw - tw) / 2; "r" -> bw - tw; else -> 0f
                    }
                    // The first baseline is 0.8 font sizes below the top, and each later line is
                    // 1.25 font sizes lower. At size 14 that gives 11.2 and then 28.7. max(0, dx)
                    // keeps a line wider than the box from starting left of it.
                    c.drawText(line, p[0] + max(0f, dx), p[1] + fs * 0.8f + idx * fs * 1.25f, text)
                }
                if (s.has("ln")) { // Linie unter der ersten Textzeile
                    // A filled bar 0.95 font sizes down, at least 0.5 thick, with the block width
                    // bw.
                    c.drawRect(p[0], p[1] + fs * 0.95f, p[0] + bw, p[1] + fs * 0.95f + max(0.5f, fs * 0.06f),
                        fill.apply { color = col })
                }
            }
            "sh" -> {
                if (p.size < 4) return
                // Each polyline from shapeLines becomes its own path. The arrow head is therefore
                // stroked separately from the shaft.
                shapeLines(s.optString("k", "line"), p, s.optDouble("w", 1.5).toFloat()).forEach { poly ->
                    val path = Path()
                    poly.forEachIndexed { i, pt ->
                        if (i == 0) path.moveTo(pt[0], pt[1]) else path.lineTo(pt[0], pt[1])
                    }
                    c.drawPath(path, pen.apply {
                        color = col; strokeWidth = max(0.5f, s.optDouble("w", 1.5).toFloat())
                    })
                }
            }
        }
    }

    /** Notiz-Symbol: Sprechblase in der Notizfarbe mit dunklem Rand und drei Zeilen. */
    private fun drawNote(c: Canvas, l: Float, t: Float, col: Int) {
        // The icon has a fixed size of 20 by 14.4 plus a tail reaching y0+20, whatever the font
        // size or zoom.
        val x0 = l; val y0 = t; val x1 = l + 20f; val y1 = t + 14.4f
        val body = Path().apply {
            moveTo(x0 + 3, y0)
            lineTo(x0 + 17, y0)
            quadTo(x1, y0, x1, y0 + 3)
            lineTo(x1, y0 + 11.4f)
            quadTo(x1, y1, x0 + 17, y1)
            lineTo(x0 + 9, y1)
            lineTo(x0 + 5, y0 + 20)
            lineTo(x0 + 5.6f, y1)
            lineTo(x0 + 3, y1)
            quadTo(x0, y1, x0, y0 + 11.4f)
            lineTo(x0, y0 + 3)
            quadTo(x0, y0, x0 + 3, y0)
            close()
        }
        c.drawPath(body, fill.apply { color = col })
        c.drawPath(body, pen.apply { color = Color.argb(115, 0, 0, 0); strokeWidth = 0.8f })
        // The three lines reuse the 0.8 width that was set on the outline just before.
        pen.color = Color.argb(140, 0, 0, 0)
        listOf(y0 + 4.4f, y0 + 7.6f, y0 + 10.8f).forEach {
            c.drawLine(x0 + 4, it, x0 + 16, it, pen)
        }
    }

    private fun drawPen(c: Canvas, s: JSONObject, p: FloatArray, col: Int) {
        val base = s.optDouble("w", 1.6).toFloat()
        // Without one full triple nothing is drawn. Exactly one triple becomes a dot whose size
        // follows pressure.
        if (p.size < 3) return
        if (p.size <= 3) {
            // A pressure of 0 or below counts as 0.5. With base 1.6 and pressure 0.5, the radius
            // is 1.6 × (0.6 + 0.4) / 2 = 0.8.
            val pr = p[2].let { if (it > 0) it else 0.5f }
            c.drawCircle(p[0], p[1], base * (0.6f + pr * 0.8f) / 2, fill.apply { color = col })
            return
        }
        val built = cache.getOrPut(s.optString("id")) { buildPen(p, base) }
        pen.color = col
        built.parts.forEach { (path, w) ->
            c.drawPath(path, pen.apply { strokeWidth = w })
        }
    }

    /** Stift-Strich: variable Breite je Druckabschnitt, glatt per Quadratics. */
    private fun buildPen(p: FloatArray, base: Float): Built {
        val parts = ArrayList<Pair<Path, Float>>()
        var path = Path()
        var curW = -1f
        // i indexes the x of the current point. Each step draws a quadratic through the previous
        // point, from the previous midpoint to the current midpoint, so the curve smooths the
        // corners between samples. The first step starts at the first point itself.
        var i = 3
        while (i + 1 < p.size) {
            // pa is the previous point's pressure and pb the current point's pressure. pb is 0.5
            // when the last triple is incomplete.
            val pa = p[i - 1].let { if (it > 0) it else 0.5f }
            val pb = if (i + 2 < p.size) p[i + 2].let { if (it > 0) it else 0.5f } else 0.5f
            val pres = (pa + pb) / 2
            // Rounding to eighths keeps small pressure jitter from splitting runs. For example,
            // base 1.6 and pressure 0.7 give 1.856, which rounds to 15/8 = 1.875.
            val w = max(0.12f, (base * (0.6f + pres * 0.8f) * 8).roundToInt() / 8f) // auf 1/8 pt gerundet
            val x1 = if (i >= 6) (p[i - 6] + p[i - 3]) / 2 else p[i - 3]
            val y1 = if (i >= 6) (p[i - 5] + p[i - 2]) / 2 else p[i - 2]
            val cx = p[i - 3]; val cy = p[i - 2]
            val ex = (p[i - 3] + p[i]) / 2; val ey = (p[i - 2] + p[i + 1]) / 2
            // When the width changes, the finished run is stored and a new path starts at this
            // segment's start point, so the runs join.
            if (w != curW) {
                if (curW >= 0) parts.add(path to curW)
                path = Path(); path.moveTo(x1, y1); curW = w
            }
            path.quadTo(cx, cy, ex, ey)
            i += 3
        }
        if (curW >= 0) {
            // The quadratics stop at a midpoint, so a straight line reaches the final sample.
            path.lineTo(p[p.size - 3], p[p.size - 2])
            parts.add(path to curW)
        }
        return Built(parts)
    }

    /** Polylinien einer Ziehform (auch für die Trefferprüfung genutzt). */
    fun shapeLines(k: String, p: FloatArray, w: Float): List<List<FloatArray>> {
        // At least four values are needed here, which both callers check first.
        val x1 = p[0]; val y1 = p[1]; val x2 = p[2]; val y2 = p[3]
        if (k == "rect") return listOf(listOf(
            floatArrayOf(x1, y1), floatArrayOf(x2, y1), floatArrayOf(x2, y2),
            floatArrayOf(x1, y2), floatArrayOf(x1, y1)))
        if (k == "oval") {
            val cx = (x1 + x2) / 2; val cy = (y1 + y2) / 2
            val rx = abs(x2 - x1) / 2; val ry = abs(y2 - y1) / 2
            // The ellipse is sampled at 65 points. The first and last points coincide, which
            // closes the loop.
            val poly = (0..64).map {
                val a = it / 64.0 * Math.PI * 2
                floatArrayOf(cx + rx * cos(a).toFloat(), cy + ry * sin(a).toFloat())
            }
            return listOf(poly)
        }
        // "line", "arrow" and any unknown kind start as the single segment between the two points.
        val out = mutableListOf(listOf(floatArrayOf(x1, y1), floatArrayOf(x2, y2)))
        if (k == "arrow") {
            val a = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
            // The head length is 5w for a non-negative w, capped at 60% of the line length. With
            // w=1.5 and length 100 it is 7.5, and the wings spread ±0.45 rad.
            val len = min(max(5 * w, 3 * w).toDouble(), hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()) * 0.6)
            out.add(listOf(
                floatArrayOf((x2 - len * cos(a - 0.45)).toFloat(), (y2 - len * sin(a - 0.45)).toFloat()),
                floatArrayOf(x2, y2),
                floatArrayOf((x2 - len * cos(a + 0.45)).toFloat(), (y2 - len * sin(a + 0.45)).toFloat())))
        }
        return out
    }

    /** Achsenparalleles Begrenzungsrechteck. */
    fun bounds(s: JSONObject): RectF {
        val p = pts(s)
        val t = s.optString("t")
        // Text/Bild: Block (bw/bh) ab dem Startpunkt
        if (t == "txt" || t == "img") {
            // Without a start point the result is an inverted rectangle that contains nothing.
            val r = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
            if (p.size >= 2) r.set(p[0], p[1], p[0] + s.optDouble("bw", 0.0).toFloat(),
                p[1] + s.optDouble("bh", 0.0).toFloat())
            return r
        }
        // The step matches each type's point layout, so only coordinates are read. Shapes step by
        // pairs.
        var step = 2
        if (t == "hl") step = 3
        if (t == "tx") step = 4
        if (t == "pen") step = 3
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        var i = 0
        while (i + 1 < p.size) {
            var ex1 = p[i]
            var ey1 = p[i + 1]
            // Text markings also count the far corner of each rectangle.
            if (t == "tx" && i + 3 < p.size) { ex1 = p[i] + p[i + 2]; ey1 = p[i + 1] + p[i + 3] }
            x0 = min(x0, p[i]); y0 = min(y0, p[i + 1])
            x1 = max(x1, ex1); y1 = max(y1, ey1)
            i += step
        }
        // No coordinates at all gives an empty RectF.
        if (x0 > x1) return RectF()
        // The negative inset grows the box by the full width "w" on every side, with a default of
        // 1.
        val pad = -s.optDouble("w", 1.0).toFloat()
        val r = RectF(x0, y0, x1, y1)
        r.inset(pad, pad)
        return r
    }

    /** Trifft (x,y) die Stroke? Striche und Formen: Segment-Distanz, sonst Bounds. */
    fun hits(s: JSONObject, x: Float, y: Float, rad: Float): Boolean {
        val b = bounds(s)
        // This is a fast reject using the bounds widened by the search radius.
        if (x < b.left - rad || x > b.right + rad || y < b.top - rad || y > b.bottom + rad) return false
        val t = s.optString("t")
        val p = pts(s)
        if (p.size < 2) return false
        if (t == "pen" || t == "hl") {
            val wPt = s.optDouble("w", 1.0).toFloat()
            // A hit must come within the radius plus half the stroke width.
            val limit = rad + wPt / 2
            if (p.size <= 3) return hypot(p[0] - x, p[1] - y) <= limit
            var i = 3
            while (i + 1 < p.size) {
                // Distances are measured to the straight segments between samples, not to the
                // smoothed curve.
                if (segDist(x, y, p[i - 3], p[i - 2], p[i], p[i + 1]) <= limit) return true
                i += 3
            }
            return false
        }
        if (t == "sh") {
            // as when drawing: a shape needs both corner points
            if (p.size < 4) return false
            val k = s.optString("k", "line")
            shapeLines(k, p, s.optDouble("w", 1.5).toFloat()).forEach { poly ->
                for (j in 1 until poly.size) {
                    // Shapes use a fixed tolerance of 2 on top of the radius, regardless of line
                    // width.
                    if (segDist(x, y, poly[j - 1][0], poly[j - 1][1], poly[j][0], poly[j][1]) <= rad + 2) return true
                }
            }
            return false
        }
        // Text blocks, images and text markings count as hit anywhere inside their bounds.
        return true // übrige Typen: Bounds-Treffer genügt
    }

    private fun segDist(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax; val dy = by - ay
        val len = dx * dx + dy * dy
        // tt is where the point projects onto the segment, clamped to the ends. A zero-length
        // segment measures to a. For example, point (5,5) on segment (0,0)-(10,0) gives tt=0.5 and
        // distance 5.
        var tt = if (len > 0) ((px - ax) * dx + (py - ay) * dy) / len else 0f
        tt = tt.coerceIn(0f, 1f)
        return hypot(px - (ax + tt * dx), py - (ay + tt * dy))
    }
}
