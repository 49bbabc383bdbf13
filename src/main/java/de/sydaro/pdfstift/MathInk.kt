/*
 * Draws an SVG fragment held in a JSON element onto an Android Canvas, fitted into the element's
 * box. draw reads the box and viewBox, fetches the parsed shape list from an LRU cache keyed by
 * the SVG text (parsing on a miss), then rotates, translates and scales the canvas and paints each
 * part's fill and stroke. parse walks the markup with a pull parser, keeping a stack of inherited
 * matrix, fill, stroke and stroke width, and bakes every shape into outer coordinates. transform
 * turns an SVG transform attribute into a Matrix. The cache and both Paint objects are shared by
 * every call, and the Paints are reconfigured for each part.
 */
package de.sydaro.pdfstift

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.Xml
import androidx.core.graphics.PathParser
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/** SVG-Pfade → Canvas. */
object MathInk {
    /**
     * The access-order flag (true) makes iteration follow recent use, so removeEldestEntry drops
     * the least recently drawn SVG once more than 60 are held.
     */
    private val cache = object : LinkedHashMap<String, List<Part>>(32, 0.75f, true) {
        override fun removeEldestEntry(m: MutableMap.MutableEntry<String, List<Part>>?) = size > 60
    }
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }

    fun draw(c: Canvas, e: JSONObject) {
        val svg = e.optString("svg", "")
        val vb = e.optJSONArray("vb") ?: return
        if (svg.isEmpty() || vb.length() != 4) return
        val vbx = vb.optDouble(0).toFloat(); val vby = vb.optDouble(1).toFloat()
        val vbw = vb.optDouble(2).toFloat(); val vbh = vb.optDouble(3).toFloat()
        // A zero or negative viewBox size would make the scale below divide by zero, so nothing is
        // drawn.
        if (vbw <= 0f || vbh <= 0f) return
        val x = e.optDouble("x").toFloat(); val y = e.optDouble("y").toFloat()
        val w = e.optDouble("w").toFloat(); val h = e.optDouble("h").toFloat()
        // Parsing never throws: a broken fragment yields a partial or empty list, and that result
        // is cached too.
        val parts = cache.getOrPut(svg) { parse(svg) }
        // This colour stands for currentColor and replaces any part colour that cannot be parsed.
        val cur = try { Color.parseColor(e.optString("c", "#1A1A1A")) } catch (ex: Exception) { Color.BLACK }
        // Uniform "meet" scale. For a 200×100 box and viewBox 0 0 50 50, s = min(4, 2) = 2.
        val s = minOf(w / vbw, h / vbh)
        c.save()
        val rot = e.optDouble("r", 0.0).toFloat()
        // Rotation in degrees about the box centre, applied before the translate so it turns the
        // whole fitted drawing.
        if (rot != 0f) c.rotate(rot, x + w / 2f, y + h / 2f)
        val op = e.optDouble("op", 1.0)
        // Centres the scaled viewBox and moves its origin to the box. With the numbers above,
        // width 100 leaves (200−100)/2 = 50, so the offset is x+50, y+0.
        c.translate(x + (w - vbw * s) / 2f - vbx * s, y + (h - vbh * s) / 2f - vby * s)
        c.scale(s, s)
        for (part in parts) {
            val f = colorOf(part.fill, cur)
            // Alpha is set after color because setting the color replaces it; op 0.5 gives 127.
            if (f != null) { fillP.color = f; fillP.alpha = (255 * op).toInt(); c.drawPath(part.path, fillP) }
            // Stroke is drawn only for a positive width; the root default is width 0 and stroke
            // "none".
            val st = if (part.sw > 0f) colorOf(part.stroke, cur) else null
            if (st != null) { strokeP.color = st; strokeP.alpha = (255 * op).toInt()
                strokeP.strokeWidth = part.sw; c.drawPath(part.path, strokeP) }
        }
        c.restore()
    }

    /**
     * null or "none" means no paint. An unparseable value falls back to the current colour rather
     * than being skipped.
     */
    private fun colorOf(v: String?, cur: Int): Int? =
        if (v == null || v == "none") null else if (v == "currentColor") cur else
            try { Color.parseColor(v) } catch (e: Exception) { cur }

    private class Part(val path: Path, val fill: String?, val stroke: String?, val sw: Float)

    private fun parse(svg: String): List<Part> {
        data class St(val m: Matrix, val fill: String?, val stroke: String?, val sw: Float)

        val out = ArrayList<Part>()
        try {
            val p = Xml.newPullParser()
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            /**
             * The wrapper turns a fragment with several top-level elements into one document. At
             * its start tag the stack holds only the root state, so the nested-svg branch skips
             * it.
             */
            p.setInput(java.io.StringReader("<svg>$svg</svg>"))
            val st = ArrayList<St>()
            st.add(St(Matrix(), "currentColor", "none", 0f))
            var ev = p.eventType
            while (ev != XmlPullParser.END_DOCUMENT) {
                when (ev) {
                    XmlPullParser.START_TAG -> {
                        val cur = st.last()
                        fun attr(n: String) = p.getAttributeValue(null, n)
                        val m = Matrix(cur.m)
                        // preConcat applies the element's own transform to points before the
                        // parent's matrix.
                        attr("transform")?.let { m.preConcat(transform(it)) }
                        // A nested svg is offset by x/y and its viewBox is stretched onto
                        // width/height independently. For viewBox 0 0 10 10, width 20 and height
                        // 40, the scale is 2 by 4.
                        if (p.name == "svg" && st.size > 1) {
                            val x0 = attr("x")?.toFloatOrNull() ?: 0f; val y0 = attr("y")?.toFloatOrNull() ?: 0f
                            m.preTranslate(x0, y0)
                            attr("viewBox")?.let { vb ->
                                val n = vb.trim().split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
                                if (n.size == 4 && n[2] > 0 && n[3] > 0) {
                                    val w = attr("width")?.toFloatOrNull() ?: n[2]
                                    val h = attr("height")?.toFloatOrNull() ?: n[3]
                                    m.preScale(w / n[2], h / n[3]); m.preTranslate(-n[0], -n[1])
                                }
                            }
                        }
                        // Every start tag pushes a state, including unknown elements, so each end
                        // tag pops exactly one. Absent attributes inherit from the parent.
                        val ns = St(m, attr("fill") ?: cur.fill, attr("stroke") ?: cur.stroke,
                            attr("stroke-width")?.toFloatOrNull() ?: cur.sw)
                        st.add(ns)
                        fun num(n: String) = attr(n)?.toFloatOrNull() ?: 0f
                        val path = when (p.name) {
                            "path" -> attr("d")?.let {
                                try { PathParser.createPathFromPathData(it) } catch (ex: Exception) { null } }
                            "rect" -> if (num("width") > 0 && num("height") > 0)
                                Path().apply { addRect(num("x"), num("y"), num("x") + num("width"), num("y") + num("height"), Path.Direction.CW) } else null
                            "line" -> Path().apply { moveTo(num("x1"), num("y1")); lineTo(num("x2"), num("y2")) }
                            "polygon" -> attr("points")?.let { pts ->
                                val n = pts.trim().split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
                                // At least two points are needed. A trailing unpaired coordinate
                                // is ignored.
                                if (n.size >= 4) Path().apply {
                                    moveTo(n[0], n[1]); var i = 2
                                    while (i + 1 < n.size) { lineTo(n[i], n[i + 1]); i += 2 }
                                    close() } else null }
                            else -> null
                        }
                        // Paths are baked into outer coordinates once, so cached parts draw
                        // without re-transforming; the stroke width is scaled with them.
                        path?.let { it.transform(m); out.add(Part(it, if (p.name == "line") null else ns.fill,
                            ns.stroke, m.mapRadius(ns.sw))) }
                    }
                    // The size guard keeps the root state from being popped.
                    XmlPullParser.END_TAG -> if (st.size > 1) st.removeAt(st.size - 1)
                }
                ev = p.next()
            }
        } catch (ex: Exception) {}
        return out
    }

    /**
     * Each recognised function is preConcat'ed in order, so the rightmost one acts on points
     * first. Unrecognised functions are skipped.
     */
    private fun transform(t: String): Matrix {
        val m = Matrix()
        Regex("(matrix|translate|scale|rotate)\\s*\\(([^)]*)\\)").findAll(t).forEach { r ->
            val args = Regex("[\\s,]+").split(r.groupValues[2].trim()).mapNotNull { it.toFloatOrNull() }
            val mm = Matrix()
            when (r.groupValues[1]) {
                "matrix" -> if (args.size == 6) mm.setValues(floatArrayOf(
                    args[0], args[2], args[4], args[1], args[3], args[5], 0f, 0f, 1f))
                "translate" -> mm.setTranslate(args.getOrElse(0) { 0f }, args.getOrElse(1) { 0f })
                "scale" -> mm.setScale(args.getOrElse(0) { 1f }, args.getOrElse(1) { args.getOrElse(0) { 1f } })
                "rotate" -> mm.setRotate(args.getOrElse(0) { 0f }, args.getOrElse(1) { 0f }, args.getOrElse(2) { 0f })
            }
            m.preConcat(mm)
        }
        return m
    }
}
