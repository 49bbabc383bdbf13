package de.sydaro.pdfstift

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

/**
 * Digitaler Laserpointer: roter Strahl, der Segment für Segment verblasst.
 */
class Laser(private val v: View) {
    companion object {
        const val FADE = 1100L      // so lange verblasst ein beendeter Strahl
        const val TAIL = 1600f      // in dieser Zeit verblasst ein Segment bis zur Mindesthelligkeit
    }
    private class Trail {
        val x = ArrayList<Float>(); val y = ArrayList<Float>(); val t = ArrayList<Long>()
        var live = true; var end = 0L
    }
    private val dens = v.resources.displayMetrics.density
    private val trails = ArrayList<Trail>()
    // drei Lagen: Schein, heller Kern, Punkt an der Spitze.
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        color = Color.rgb(255, 40, 40)
        maskFilter = BlurMaskFilter(6 * dens, BlurMaskFilter.Blur.NORMAL)
    }
    private val core = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        color = Color.rgb(255, 230, 230)
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 30, 30)
        maskFilter = BlurMaskFilter(5 * dens, BlurMaskFilter.Blur.NORMAL)
    }
    private fun now() = SystemClock.uptimeMillis()

    /** Beginnt einen neuen Strahl; [add]/[end] führen ihn fort. */
    fun start(x: Float, y: Float) { trails.add(Trail().also { it.x.add(x); it.y.add(y); it.t.add(now()) }) }
    /**
     * Only the last trail is extended. Without an earlier start, add and end do nothing.
     */
    fun add(x: Float, y: Float) { trails.lastOrNull()?.let { t -> t.x.add(x); t.y.add(y); t.t.add(now())
        // Past 800 points the oldest 200 are dropped. All three lists are trimmed together so
        // their indices stay aligned.
        if (t.x.size > 800) { t.x.subList(0, 200).clear(); t.y.subList(0, 200).clear(); t.t.subList(0, 200).clear() } } }
    fun end() { trails.lastOrNull()?.let { it.live = false; it.end = now() } }
    fun clear() { trails.clear(); v.invalidate() }
    /** Gibt es noch Strahlen zu zeichnen? */
    val busy get() = trails.isNotEmpty()

    /** Die Strahlen als Punktreihen `[x, y, alter_ms]`, je Strahl höchstens die letzten 250 Punkte,
     *  jüngster zuletzt. */
    fun snapshot(): List<List<FloatArray>> {
        // Every point's age is measured against this same moment.
        val n = now()
        return trails.map { t ->
            t.x.indices.toList().takeLast(250).map { i -> floatArrayOf(t.x[i], t.y[i], (n - t.t[i]).toFloat()) }
        }
    }

    fun draw(c: Canvas) {
        if (trails.isEmpty()) return
        // Ended trails are removed after FADE, so fade below never goes negative.
        val n = now(); trails.removeAll { !it.live && n - it.end > FADE }
        for (t in trails) {
            // Falls linearly from 1 to 0 over FADE. For example, 550 ms after end it is 0.5.
            val fade = if (t.live) 1f else 1f - (n - t.end) / FADE.toFloat()
            val m = t.x.size
            for (i in 1 until m) {
                // Verblassen segmentweise: je aelter ein Stueck, desto blasser, mindestens 15 %.
                val segAge = n - t.t[i]
                // For example, a segment 800 ms old gives 1 - 800/1600 = 0.5. From 1600 ms on, the
                // factor is held at 0.15.
                val alive = fade * (1f - segAge / TAIL).coerceIn(0.15f, 1f)
                // Segments at the 0.15 floor vanish once fade reaches about 0.133, roughly 953 ms
                // after end.
                if (alive <= 0.02f) continue
                glow.alpha = (200 * alive).toInt(); glow.strokeWidth = (9f * dens) * alive
                c.drawLine(t.x[i - 1], t.y[i - 1], t.x[i], t.y[i], glow)
                core.alpha = (255 * alive).toInt(); core.strokeWidth = (2.6f * dens) * alive
                c.drawLine(t.x[i - 1], t.y[i - 1], t.x[i], t.y[i], core)
            }
            if (t.live) { dot.alpha = 230; c.drawCircle(t.x.last(), t.y.last(), 7f * dens, dot) }
        }
        // A live trail redraws every frame. The animation stops only after all trails have been
        // removed.
        if (trails.isNotEmpty()) v.postInvalidateOnAnimation() // weiterzeichnen, solange Strahlen leben
    }
}
