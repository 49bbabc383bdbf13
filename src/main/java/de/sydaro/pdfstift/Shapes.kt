/*
 * Turns freehand strokes into clean geometry. snapLine forces a line endpoint onto the horizontal
 * or vertical through the start when the stroke is within 4 degrees of either axis. shapeOf takes
 * a flat list of x, y, f triples and first rejects strokes that are not closed, are too flat or
 * have too few points. It then compares how well the points fit the bounding box's edges against
 * how well they fit its inscribed ellipse, and returns replacement triples in the same format or
 * null.
 */
package de.sydaro.pdfstift

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// Freihand-Korrektur: was gezeichnet wurde, wird zur sauberen Form oder
// zur geraden Linie.
object Shapes {
    // Rastet fast waagerechte und fast senkrechte Linien ein; sonst bleibt der
    // Endpunkt wie gezeichnet.
    fun snapLine(x0:Float, y0:Float, x:Float, y:Float): FloatArray {
        // abs of atan2 folds the angle into 0..180 degrees. For example, dx=100 and dy=5 give
        // about 2.9 degrees, so the end snaps to (x, y0).
        val ang = abs(Math.toDegrees(atan2((y-y0).toDouble(), (x-x0).toDouble())))
        return if (ang < 4 || ang > 176) floatArrayOf(x, y0)
               else if (abs(ang - 90) < 4) floatArrayOf(x0, y)
               else floatArrayOf(x, y)
    }

    // p: flache Liste von [x, y, f] je Punkt. Liefert ein Rechteck, eine Ellipse
    // oder null, wenn keine Form sicher erkannt wird.
    fun shapeOf(p: List<Float>): List<Float>? {
        val n = p.size / 3
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        var len = 0f
        for (i in 0 until p.size step 3) {
            minX = minOf(minX, p[i]); maxX = maxOf(maxX, p[i])
            minY = minOf(minY, p[i+1]); maxY = maxOf(maxY, p[i+1])
            // Sums the straight distances between consecutive points to get the drawn path length.
            if (i > 0) len += hypot((p[i]-p[i-3]).toDouble(), (p[i+1]-p[i-2]).toDouble()).toFloat()
        }
        val w = maxX-minX; val h = maxY-minY
        val span = maxOf(w, h); val small = minOf(w, h)
        val gapEnd = hypot((p[p.size-3]-p[0]).toDouble(), (p[p.size-2]-p[1]).toDouble()).toFloat()
        // A 100x100 box passes only with at least 12 points, a short side of at least 18, ends no
        // more than 30 apart, and a path of at least 220. A drawn circle, about 314 long, passes.
        if (n < 12 || small < span * 0.18f || gapEnd > span * 0.30f || len < span * 2.2f) return null

        val cx = (minX+maxX)/2; val cy = (minY+maxY)/2
        var radV = 0f; var edgeV = 0f
        for (i in 0 until p.size step 3) {
            // Maps each point into the box so that a perfect inscribed ellipse gives rd = 1. radV
            // then averages the deviation from that.
            val rx = (p[i]-cx)/(w/2); val ry = (p[i+1]-cy)/(h/2)
            val rd = hypot(rx.toDouble(), ry.toDouble()).toFloat()
            radV += abs(rd-1)
            // The distance to the nearest box side, relative to the short side, is near 0 for
            // points lying on a rectangle.
            edgeV += minOf(abs(p[i]-minX), abs(p[i]-maxX), abs(p[i+1]-minY), abs(p[i+1]-maxY)) / small
        }
        radV /= n; edgeV /= n
        val out = ArrayList<Float>()
        // A rectangle wins only if the points hug the edges (mean under 0.07) and fit them clearly
        // better than the ellipse.
        if (edgeV < 0.07f && edgeV < radV * 0.8f) {
            val cs = arrayOf(floatArrayOf(minX,minY), floatArrayOf(maxX,minY), floatArrayOf(maxX,maxY), floatArrayOf(minX,maxY), floatArrayOf(minX,minY))
            // Four edges with 30 points each give 120 triples. Every third value is set to 0.5.
            for (e in 0 until 4) for (s in 0 until 30) {
                out.add(cs[e][0] + (cs[e+1][0]-cs[e][0])*s/30f)
                out.add(cs[e][1] + (cs[e+1][1]-cs[e][1])*s/30f)
                out.add(0.5f)
            }
            // Adds the start corner again plus a step of 2% of the width along the top edge, so
            // the outline overlaps and closes.
            out.add(minX); out.add(minY); out.add(0.5f)
            out.add(minX + w*0.02f); out.add(minY); out.add(0.5f)
            return out
        }
        if (radV < 0.16f) {
            var rx = w/2; var ry = h/2
            // A near-square box becomes a circle. With w=100 and h=90 the difference of 10 is
            // under 15, so both radii become 47.5.
            if (abs(w-h) < span*0.15f) { rx = (w+h)/4; ry = rx }
            // 0..72 inclusive yields 73 points, so the last point repeats the first and the
            // ellipse closes.
            for (i in 0..72) {
                val a = i/72.0 * Math.PI*2
                out.add(cx + rx*cos(a).toFloat()); out.add(cy + ry*sin(a).toFloat()); out.add(0.5f)
            }
            return out
        }
        return null
    }
}
