// Stand-in for androidx.graphics:graphics-core's CanvasFrontBufferedRenderer, which the registry
// does not serve. Front-buffer rendering is a device feature; this draws the same layers into the
// SurfaceView's ordinary surface through lockCanvas/unlockCanvasAndPost. Only the members InkOverlay calls.
package androidx.graphics.lowlatency

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.SurfaceView

class CanvasFrontBufferedRenderer<T>(private val view: SurfaceView, private val callback: Callback<T>) {
    interface Callback<T> {
        fun onDrawFrontBufferedLayer(canvas: Canvas, bufferWidth: Int, bufferHeight: Int, param: T)
        fun onDrawMultiBufferedLayer(canvas: Canvas, bufferWidth: Int, bufferHeight: Int, params: Collection<T>)
    }

    /** The parameters drawn since the last commit or cancel; the surface is redrawn from them. */
    private val front = ArrayList<T>()
    private var released = false

    fun renderFrontBufferedLayer(param: T) {
        if (released) return
        front.add(param)
        paint { c, w, h -> front.forEach { callback.onDrawFrontBufferedLayer(c, w, h, it) } }
    }

    /** Hands the front-buffered parameters to the multi-buffered layer and clears the front layer. */
    fun commit() {
        if (released) return
        val done = front.toList(); front.clear()
        paint { c, w, h -> callback.onDrawMultiBufferedLayer(c, w, h, done) }
    }

    fun cancel() {
        if (released) return
        front.clear(); paint { _, _, _ -> }
    }

    fun release(cancelPending: Boolean, onReleaseComplete: (() -> Unit)? = null) {
        if (cancelPending) front.clear()
        released = true
        onReleaseComplete?.invoke()
    }

    private fun paint(draw: (Canvas, Int, Int) -> Unit) {
        val holder = view.holder
        if (holder.surface?.isValid != true) return
        val c = holder.lockCanvas() ?: return
        try {
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            draw(c, c.width, c.height)
        } finally { holder.unlockCanvasAndPost(c) }
    }
}
