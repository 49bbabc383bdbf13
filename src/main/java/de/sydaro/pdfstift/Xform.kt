package de.sydaro.pdfstift

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

import org.json.JSONArray
import org.json.JSONObject

/** Umformungen einzelner Striche für die Lasso-Auswahl. */
object Xform {

    private fun r2(v: Double) = (v * 100).roundToInt() / 100.0

    /**
     * A copy of [s] under a fresh id, turned by [deg] degrees (clockwise on screen, like
     * Canvas.rotate) about ([ax], [ay]) in the stroke's own point coordinates.
     * Text and image blocks keep their shape: their centre moves and "r" grows by [deg].
     * Rectangles and ovals become pen strokes along their outline, since two corner points
     * cannot hold a turned box.
     */
    fun rotate(s: JSONObject, deg: Float, ax: Float, ay: Float): JSONObject {
        val c = JSONObject(s.toString()).put("id", Store.uid())
        val rad = Math.toRadians(deg.toDouble()); val cs = cos(rad); val sn = sin(rad)
        fun rx(x: Double, y: Double) = ax + (x - ax) * cs - (y - ay) * sn
        fun ry(x: Double, y: Double) = ay + (x - ax) * sn + (y - ay) * cs
        val p = Ink.pts(s)
        val t = s.optString("t", "pen")
        val k = s.optString("k", "line")
        when {
            t == "txt" || t == "img" -> {
                if (p.size < 2) return c
                val hw = s.optDouble("bw", 0.0) / 2; val hh = s.optDouble("bh", 0.0) / 2
                val cx = p[0] + hw; val cy = p[1] + hh
                c.put("pts", JSONArray(listOf(r2(rx(cx, cy) - hw), r2(ry(cx, cy) - hh))))
                c.put("r", r2((s.optDouble("r", 0.0) + deg) % 360))
            }
            t == "sh" && (k == "rect" || k == "oval") -> {
                if (p.size < 4) return c
                // Pressure 0.5 draws a pen stroke at exactly its base width w.
                val out = ArrayList<Double>()
                for (q in Ink.shapeLines(k, p, s.optDouble("w", 1.5).toFloat())[0]) {
                    out.add(r2(rx(q[0].toDouble(), q[1].toDouble()))); out.add(r2(ry(q[0].toDouble(), q[1].toDouble()))); out.add(0.5)
                }
                c.put("t", "pen").put("w", s.optDouble("w", 1.5)).put("pts", JSONArray(out)); c.remove("k")
            }
            t == "tx" -> {}   // Textmarkierung folgt den Zeilen der PDF und bleibt ungedreht
            else -> {
                // pen and hl hold x, y, pressure triples; shapes and the rest x, y pairs
                val step = if (t == "pen" || t == "hl") 3 else 2
                val out = ArrayList<Double>()
                var i = 0
                while (i < p.size) {
                    if (i % step == 0 && i + 1 < p.size) {
                        out.add(r2(rx(p[i].toDouble(), p[i + 1].toDouble())))
                        out.add(r2(ry(p[i].toDouble(), p[i + 1].toDouble())))
                        i += 2
                    } else { out.add(p[i].toDouble()); i++ }
                }
                c.put("pts", JSONArray(out))
            }
        }
        return c
    }
}
