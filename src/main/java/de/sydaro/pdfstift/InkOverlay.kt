package de.sydaro.pdfstift

import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.MotionEvent
import android.view.SurfaceView

import androidx.annotation.RequiresApi
import androidx.graphics.lowlatency.CanvasFrontBufferedRenderer

/**
 * Zeichnet den frischen Strich mit niedriger Latenz über [CanvasFrontBufferedRenderer] in den
 * Frontbuffer. Ist eine externe Anzeige angeschlossen, bleibt diese Ebene aus.
 */
class InkOverlay(ctx: Context) : SurfaceView(ctx) {

    /** Ein Kurvensegment mit Kontrollpunkt, Strichbreite und Farbe. */
    class Seg(val x0: Float, val y0: Float, val cx: Float, val cy: Float, val x1: Float, val y1: Float, val w: Float, val color: Int)

    private var r: CanvasFrontBufferedRenderer<Seg>? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    // Ist eine externe Anzeige angeschlossen, wird der schnelle Stift nicht benutzt.
    private var external = false

    /** Läuft der schnelle Stift gerade? */
    val ready get() = r != null && !external

    private fun getDm(): DisplayManager? = context.getSystemService(DisplayManager::class.java)
    private fun hasExternal(): Boolean = try {
        // Any display other than the default counts as external. Any error from the display
        // service counts as none.
        getDm()?.displays?.any { it.displayId != Display.DEFAULT_DISPLAY } == true
    } catch (_: Throwable) { false }

    /** Prüft beim An- und Abstecken einer Anzeige, ob der schnelle Stift umgeschaltet werden muss. */
    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) { check() }
        override fun onDisplayRemoved(id: Int) { check() }
        override fun onDisplayChanged(id: Int) {}
    }

    private fun check() {
        val ext = hasExternal()
        // Only a real change acts, so repeated display events cannot start or release the renderer
        // twice.
        if (ext == external) return
        external = ext
        // The renderer is released before the view is hidden. When the display is removed, the
        // view is shown first and start runs later from the view's message queue.
        if (ext) { release(); visibility = GONE } else { visibility = VISIBLE; post { start() } }
    }

    private fun start() {
        // Does nothing if a renderer already runs, an external display is attached, the API level
        // is below 29, or the "lowlat" setting is off. If creation fails, the error is reported
        // and r stays null, so ready is false and seg, done and cancel do nothing.
        if (r != null || external || Build.VERSION.SDK_INT < 29 || Store.prefs().getBoolean("lowlat", true) == false) return
        try { r = make() } catch (t: Throwable) { r = null; Crash.report("Schneller Stift nicht verfügbar", t) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Display callbacks go to this view's handler. check runs right away because a display may
        // have come or gone while the view was detached.
        try { getDm()?.registerDisplayListener(listener, handler) } catch (_: Throwable) {}
        check()
    }

    override fun onDetachedFromWindow() {
        try { getDm()?.unregisterDisplayListener(listener) } catch (_: Throwable) {}
        super.onDetachedFromWindow()
    }

    init {
        // Drawn on top of the window with a translucent surface, so only the strokes cover what
        // lies beneath.
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        isClickable = false; isFocusable = false
        external = hasExternal()
        if (external) visibility = GONE else start()
    }

    @RequiresApi(29)
    private fun make(): CanvasFrontBufferedRenderer<Seg> = CanvasFrontBufferedRenderer(this, object : CanvasFrontBufferedRenderer.Callback<Seg> {
        override fun onDrawFrontBufferedLayer(canvas: Canvas, bw: Int, bh: Int, seg: Seg) {
            // Jedes Segment einzeln in den Frontbuffer.
            paint.color = seg.color; paint.strokeWidth = seg.w
            canvas.drawPath(Path().apply {
                moveTo(seg.x0, seg.y0); quadTo(seg.cx, seg.cy, seg.x1, seg.y1)
            }, paint)
        }
        // This layer is cleared on every call, so committed strokes are not kept in this overlay.
        override fun onDrawMultiBufferedLayer(canvas: Canvas, bw: Int, bh: Int, params: Collection<Seg>) {
            // Die Mehrfachpuffer-Ebene bleibt leer.
            canvas.drawColor(Color.TRANSPARENT, BlendMode.CLEAR)
        }
    })

    // Jeder Fehler wird gemeldet und schaltet den schnellen Stift ab.
    fun seg(s: Seg) { try { r?.renderFrontBufferedLayer(s) } catch (t: Throwable) { fail(t) } }
    fun done() { try { r?.commit() } catch (t: Throwable) { fail(t) } }
    /** Verwirft den laufenden Strich. */
    fun cancel() { try { r?.cancel() } catch (t: Throwable) { fail(t) } }
    /**
     * After a failure r is null, so ready stays false until start succeeds again. Unlike release,
     * this path reports the error.
     */
    private fun fail(t: Throwable) {
        Crash.report("Schneller Stift abgeschaltet", t)
        try { r?.release(true) } catch (_: Throwable) {}
        r = null
    }
    fun release() { try { r?.release(true) } catch (_: Throwable) {} ; r = null }

    // Eingaben gehen an die darunterliegenden Views.
    override fun onTouchEvent(e: MotionEvent): Boolean = false
}
