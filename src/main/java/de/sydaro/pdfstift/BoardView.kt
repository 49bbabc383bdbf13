/*
 * Renders and edits an infinite notebook plane whose content is the set of JSON stroke objects
 * held by the document Store returns for a path. A camera (camX, camY, camS) and the display
 * density convert between world coordinates and screen pixels. Touch input goes through
 * onTouchEvent: chip taps and pending placements are checked first, then each event is sent either
 * to a drawing gesture (start, move, end, working on a Cur) or to the pan and zoom detectors.
 * Every finished gesture writes to Store and pushes an Act, and undo and redo replay the inverse
 * acts. open must run first: it attaches the listener that drops the sorted cache and redraws.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.OverScroller
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The notebook canvas: touch + stylus → JSON strokes on an infinite plane.
 *
 * World coordinates: 1 world px = 1 CSS point at cam.s = 1. A stroke's `o`
 * is its origin in this coordinate space, `z` the camera scale at which it was
 * created. Every add/erase/move writes straight through to Store.
 */
class BoardView(ctx: Context) : View(ctx), InkTools {
    /**
     * Device pixels per CSS point. Every world-to-screen conversion multiplies by it, and css()
     * divides by it to go back.
     */
    private val dens = resources.displayMetrics.density

    // camera: screen = (world - cam) * s
    var camX = -40.0; var camY = -40.0; var camS = 1.0

    // ── toolbar state (InkTools) ──
    override var tool = "pen"; override var penColor = "#1A1A1A"; override var hlColor = "#FFE14D"
    override var txColor = "#FFE14D"; override var txKind = "hl"; override var shColor = "#D6262B"
    override var shKind = "line"; override var ttColor = "#1A1A1A"; override var ttSize = 14f
    /**
     * Width steps index BOARD_PEN and BOARD_HL in start(), so only 0, 1 and 2 are valid values.
     */
    override var penWi = 1; override var hlWi = 1; override var shWi = 1
    /**
     * When true, finger and unknown-tool touches draw on ACTION_DOWN instead of panning.
     */
    override var fingerDraw = false

    // ── outbound callbacks ──
    var onInkChanged: () -> Unit = {}
    /**
     * Receives the world point of a text-tool tap and the topmost text stroke under it, or null
     * for a new text. editSelectedText passes the text's own origin instead of a tapped point.
     */
    var onTextRequest: (wx: Double, wy: Double, existing: JSONObject?) -> Unit = { _, _, _ -> }
    /**
     * Receives the new selection size; clearSel reports 0.
     */
    var onSelChanged: (Int) -> Unit = {}
    /**
     * Called after place() has stored the copy, with the final stroke (fresh id, origin and
     * scale).
     */
    var onPlaced: (JSONObject) -> Unit = {}
    /**
     * Receives the stroke's `ln` object, not the stroke itself.
     */
    var onLink: (JSONObject) -> Unit = {}            // ↗ chip tapped

    /**
     * Set only by open() and cleared by close().
     */
    var doc: NoteDoc? = null; private set
    /**
     * Null means strokes() rebuilds the cache on its next call. open() and docListener reset it so
     * that added or removed strokes appear.
     */
    private var sorted: List<JSONObject>? = null     // sorted strokes cache
    /**
     * Registered only on the current doc, so that document changes both refresh the draw order and
     * notify the host.
     */
    private val docListener: () -> Unit = { sorted = null; invalidate(); onInkChanged() }
    /**
     * Store key for the document; it also keys the saved camera preference.
     */
    var path = ""
    /**
     * drawBg draws nothing for "plain", dots for "dots", horizontal lines only for "lines", and
     * lines in both directions for "grid".
     */
    var bg = "dots"                            // dots | lines | grid | plain

    /** a template waiting for a drop point — the next canvas tap places it there. */
    var placeNext: JSONObject? = null

    /** show the document at [p], restoring its saved camera (else fit to content) */
    fun open(p: String) {
        // Detaches from the previous document so that its changes stop redrawing this view.
        doc?.listeners?.remove(docListener)
        path = p
        val d = Store.doc(p)
        d.listeners.add(docListener)
        doc = d
        sorted = null
        // The saved camera is "x|y|s", for example "-40.0|-40.0|1.0". Any other shape of value
        // falls back to fit().
        val cam = Store.prefs().getString("cam:$p", null)?.split("|")
        if (cam != null && cam.size == 3) {
            camX = cam[0].toDouble(); camY = cam[1].toDouble(); camS = cam[2].toDouble()
        } else post { fit() }
        invalidate()
    }

    /**
     * Stores the camera under the current path in the same "x|y|s" form that open() parses.
     */
    fun saveCam() { Store.prefs().edit().putString("cam:$path", "$camX|$camY|$camS").apply() }

    /**
     * Only detaches the listener and drops the document; path, camera and undo stacks are left as
     * they are.
     */
    fun close() { doc?.listeners?.remove(docListener); doc = null }

    /**
     * The gesture in progress; null between gestures.
     */
    private var cur: Cur? = null
    /**
     * Set when ACTION_DOWN was consumed by a chip or a placement. The rest of that gesture is
     * ignored until UP or CANCEL.
     */
    private var swallow = false
    /**
     * True while a stylus is drawing. Finger downs are ignored while it is set and for 250 ms
     * after lastPenUp, as a palm guard.
     */
    private var penDown = false
    private var lastPenUp = 0L
    /**
     * When set and ready, stylus pen strokes are mirrored to it segment by segment, and onDraw
     * skips their live path.
     */
    var overlay: InkOverlay? = null   // fast ink layer; null = software rendering

    /**
     * Rebuilt on every onDraw, so tap hit tests use the rectangles of the last drawn frame.
     */
    private val chips = ArrayList<Pair<RectF, JSONObject>>()
    private val chipBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xD71E4FB8.toInt() }
    private val chipTx = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.DEFAULT_BOLD }
    /**
     * Thin outline drawn around linked images; its width is reset per stroke so it stays 1 device
     * px.
     */
    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFC9CED8.toInt(); strokeWidth = 1f }
    /**
     * Fill and outline for search hit boxes. The fill is skipped over images.
     */
    private val hitFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x33FFD600 }
    private val hitLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFF08C00.toInt() }
    /** search results; [hitIdx] is the current one */
    var hits: List<JSONObject> = emptyList(); var hitIdx = -1
    /**
     * Supplies the label shown after the arrow on chips of linked images.
     */
    var linkName: (JSONObject) -> String = { "" }

    // stroke widths per width step (world pt)
    private val BOARD_PEN = floatArrayOf(1.4f, 2.4f, 4.2f)
    /**
     * Highlighter widths in world pt, indexed by hlWi. Shapes use BOARD_PEN with shWi.
     */
    private val BOARD_HL = floatArrayOf(14f, 22f, 34f)

    // undo/redo = document acts; re-added strokes get fresh ids
    private class Act(val added: List<JSONObject>, val removed: List<JSONObject>)
    /**
     * Each entry is one user action. push() clears redo, and apply() turns an act into its
     * inverse.
     */
    private val undoStack = ArrayList<Act>(); private val redoStack = ArrayList<Act>()
    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()
    private val ids = HashSet<String>()

    /**
     * Flings always start at 0,0 with huge bounds; only the per-frame deltas in computeScroll
     * matter.
     */
    private val scroller = OverScroller(ctx)
    /**
     * Last scroller position read, used to turn absolute fling positions into deltas.
     */
    private var lastFx = 0; private var lastFy = 0

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint().apply { strokeWidth = 1f }
    /**
     * Style for the software-drawn live stroke and shape preview; color and width are set per
     * frame.
     */
    private val livePen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Dashed navy outline for the lasso path.
        style = Paint.Style.STROKE; color = Ui.NAVY; strokeWidth = 1.5f * dens
        pathEffect = DashPathEffect(floatArrayOf(6f * dens, 4f * dens), 0f)
    }
    /**
     * Pinch zoom multiplies camS by each step's factor around the focus. Quick scale is off, so a
     * double tap reaches onDoubleTap and fit().
     */
    private val scaleDet = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean { zoomAt(camS * d.scaleFactor, d.focusX, d.focusY); return true }
    }).apply { isQuickScaleEnabled = false }
    private val gestDet = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true keeps the detector receiving the gesture; a new touch stops any running
        // fling.
        override fun onDown(e: MotionEvent) = true.also { scroller.forceFinished(true) }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Scroll distances are previous minus current screen px. Dragging a finger left gives
            // positive dx and moves the camera right in world units.
            camX += css(dx) / camS; camY += css(dy) / camS; invalidate(); return true
        }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // Velocities are negated so that the scroller offset matches the camera offset
            // direction used by onScroll.
            scroller.fling(0, 0, -vx.roundToInt(), -vy.roundToInt(), Int.MIN_VALUE / 2, Int.MAX_VALUE / 2, Int.MIN_VALUE / 2, Int.MAX_VALUE / 2)
            lastFx = 0; lastFy = 0; postInvalidateOnAnimation(); return true
        }
        // Double tap frames all content, or resets the camera on an empty plane.
        override fun onDoubleTap(e: MotionEvent): Boolean { fit(); return true }
    })

    private fun css(px: Float) = px / dens
    private fun css(px: Int) = px / dens
    /**
     * Inverse of screenX: screen px to CSS pt, divided by scale, plus the camera origin.
     */
    fun toWorldX(sx: Float) = camX + css(sx) / camS
    fun toWorldY(sy: Float) = camY + css(sy) / camS

    /** stroke → [ox, oy, z]; no `o` = origin at scale 1 */
    private fun os(s: JSONObject): DoubleArray {
        // A stroke stores points in its own units. World = o + units / z, so a stroke drawn at
        // zoom 2 has units twice as fine as world pt.
        val o = s.optJSONArray("o")
        // An `o` that is not exactly two numbers falls back to origin 0,0 at scale 1, even if `z`
        // is present.
        return if (o != null && o.length() == 2) doubleArrayOf(o.optDouble(0), o.optDouble(1), s.optDouble("z", 1.0))
        else doubleArrayOf(0.0, 0.0, 1.0)
    }
    /** bounding box in world coordinates */
    private fun worldBox(s: JSONObject): DoubleArray {
        // Example: o = (10, 20), z = 2 and bounds left = 100 give a world left of 10 + 100/2 = 60.
        val (ox, oy, sc) = os(s); val b = Ink.bounds(s)
        return doubleArrayOf(ox + b.left / sc, oy + b.top / sc, ox + b.right / sc, oy + b.bottom / sc)
    }
    /**
     * World to device px: subtract the camera, multiply by scale, then by density.
     */
    private fun screenX(wx: Double) = ((wx - camX) * camS).toFloat() * dens
    private fun screenY(wy: Double) = ((wy - camY) * camS).toFloat() * dens

    private fun strokes(): List<JSONObject> {
        // Sorting by id fixes the draw order. Later entries paint on top, and the lastOrNull
        // lookups treat them as topmost.
        if (sorted == null) sorted = doc?.strokes?.values?.sortedBy { it.optString("id") } ?: emptyList()
        return sorted!!
    }

    /** zoom to fit all content */
    fun fit() {
        val list = strokes()
        // An empty plane or an unmeasured view resets to the default camera instead of fitting.
        if (list.isEmpty() || width == 0) { camX = -40.0; camY = -40.0; camS = 1.0; invalidate(); return }
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE; var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        // Union of all world boxes.
        for (s in list) { val b = worldBox(s); x0 = min(x0, b[0]); y0 = min(y0, b[1]); x1 = max(x1, b[2]); y1 = max(y1, b[3]) }
        val w = css(width).toDouble(); val h = css(height).toDouble(); val pad = 30.0
        // Example: a view of 400×800 pt with content 1000×500 gives min(340/1000, 740/500) = 0.34.
        // The zoom is capped at 4 so that a tiny drawing is not blown up.
        camS = min(min((w - 2 * pad) / max(1e-9, x1 - x0), (h - 2 * pad) / max(1e-9, y1 - y0)), 4.0).coerceIn(1e-4, 1e5)
        // Centers the content box in the view at the new scale.
        camX = (x0 + x1) / 2 - w / 2 / camS; camY = (y0 + y1) / 2 - h / 2 / camS
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.WHITE)
        drawBg(c)
        // Visible world width and height, used to cull strokes and chips.
        val vw = css(width) / camS; val vh = css(height) / camS
        // selection + drag transform (preview only — the store mutates on drop)
        val sel = selIds
        // Only a drag gesture has a transform; it previews the change while the store keeps the
        // old strokes until end().
        val cm = cur?.takeIf { it.mode == "drag" }
        val xf = cm?.let { curXf(it) }
        for (s in strokes()) {
            val b = worldBox(s)
            // Skips strokes whose world box lies entirely outside the viewport.
            if (b[2] < camX || b[0] > camX + vw || b[3] < camY || b[1] > camY + vh) continue
            // Skips strokes smaller than 0.35 pt on screen in both directions.
            if ((b[2] - b[0]) * camS < 0.35 && (b[3] - b[1]) * camS < 0.35) continue
            val (ox, oy, sc) = os(s)
            // device px per stroke unit
            val k = (camS / sc).toFloat() * dens
            c.save()
            // drag/scale/rotate transform in SCREEN space, about the anchor
            if (xf != null && sel != null && sel.contains(s.optString("id"))) xf.apply(c)
            c.translate((screenX(ox)), screenY(oy))
            c.scale(k, k)
            Ink.draw(c, s)
            // subtle frame on linked images (the chip is the visible part)
            if (s.has("ln") && s.optString("t") == "img") { frame.strokeWidth = 1f / k; c.drawRect(Ink.bounds(s), frame) }
            c.restore()
        }

        // search hits: boxes; current one thicker
        for ((i, h) in hits.withIndex()) {
            val b = worldBox(h)
            // Hit box is the world box padded by 4 pt on each side.
            val r = RectF(screenX(b[0]) - 4 * dens, screenY(b[1]) - 4 * dens, screenX(b[2]) + 4 * dens, screenY(b[3]) + 4 * dens)
            // The current hit (hitIdx) is outlined at 2.5 pt, the others at 1.2 pt.
            hitLine.strokeWidth = (if (i == hitIdx) 2.5f else 1.2f) * dens
            if (h.optString("t") != "img") c.drawRect(r, hitFill)   // no fill over images
            c.drawRect(r, hitLine)
        }

        // ↗ chips on linked objects (tap → onLink)
        chips.clear()
        for (s in strokes()) {
            val ln = s.optJSONObject("ln") ?: continue
            val b = worldBox(s)
            // Chips are culled like strokes, by the linked stroke's world box.
            if (b[2] < camX || b[0] > camX + vw || b[3] < camY || b[1] > camY + vh) continue
            val isImg = s.optString("t") == "img"
            val txt = if (isImg) "↗ " + linkName(ln) else "↗"
            chipTx.textSize = 12f * dens
            val tw = chipTx.measureText(txt)
            // On images the chip sits inside the top-right corner; on other objects it sits just
            // outside, to the right of the top-right corner.
            val r = if (isImg) RectF(screenX(b[2]) - 6 * dens - tw - 16 * dens, screenY(b[1]) + 6 * dens,
                                     screenX(b[2]) - 6 * dens, screenY(b[1]) + 6 * dens + 24 * dens)
            else RectF(screenX(b[2]) + 3 * dens, screenY(b[1]) - 4 * dens,
                       screenX(b[2]) + 3 * dens + tw + 16 * dens, screenY(b[1]) - 4 * dens + 24 * dens)
            // skip the chip when it would cover most of an image
            if (!isImg || r.width() <= (screenX(b[2]) - screenX(b[0])) * 0.9f) {
                c.drawRoundRect(r, 6 * dens, 6 * dens, chipBg)
                // An offset of 0.36 × text size from the rect center places the baseline so the
                // text looks vertically centered.
                c.drawText(txt, r.left + 8 * dens, r.centerY() + chipTx.textSize * 0.36f, chipTx)
                chips.add(r to ln)
            }
        }

        // live stroke / shape / lasso / transform box
        cur?.let { k ->
            when (k.mode) {
                "ink" -> if (!k.fast) { val st = k.st!!
                    // Highlighter previews use alpha 102 of 255 (40%), pen previews are opaque.
                    livePen.color = Color.parseColor(st.optString("c"))
                    livePen.strokeWidth = (st.optDouble("w").toFloat()) * dens
                    livePen.alpha = if (st.optString("t") == "hl") 102 else 255
                    // The live path is in CSS pt relative to the touch-down point, so the canvas
                    // is moved there and scaled by density.
                    c.save(); c.translate(k.sx0, k.sy0); c.scale(dens, dens)
                    // Inside the density-scaled canvas the width is given in CSS pt, matching the
                    // stroke's `w`.
                    livePen.strokeWidth = st.optDouble("w").toFloat()
                    c.drawPath(k.live, livePen); c.restore() }
                "sh" -> { val st = k.st!!
                    livePen.color = Color.parseColor(st.optString("c")); livePen.alpha = 255
                    val w = st.optDouble("w").toFloat()
                    c.save(); c.translate(k.sx0, k.sy0); c.scale(dens, dens); livePen.strokeWidth = w
                    // Previews the shape from the start point to the current finger point,
                    // converted to CSS pt.
                    for (ln in Ink.shapeLines(st.optString("k"), floatArrayOf(0f, 0f, css(k.ex - k.sx0), css(k.ey - k.sy0)), w)) {
                        val path = Path(); ln.forEachIndexed { i, p -> if (i == 0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1]) }
                        c.drawPath(path, livePen) }
                    c.restore() }
                "lasso" -> if (k.lasso.size >= 4) {
                    val lp = Path(); lp.moveTo(k.lasso[0], k.lasso[1])
                    var i = 2; while (i + 1 < k.lasso.size) { lp.lineTo(k.lasso[i], k.lasso[i + 1]); i += 2 }
                    c.drawPath(lp, selPaint)
                }
            }
        }
        // During a drag, the box captured at gesture start is drawn with the preview transform;
        // otherwise the live selection rect is drawn.
        if (sel != null) (cm?.box ?: selScreenRect())?.let { SelUi.draw(c, it, dens, xf) }
    }

    private fun drawBg(c: Canvas) {
        if (bg == "plain") return
        // Spacing steps by ×4. Example: camS = 0.2 gives 24 × 0.2 = 4.8 pt, then 96 × 0.2 = 19.2
        // pt, which is within range.
        var sp = 24.0   // spacing in world units, stepped ×4 to stay 14–56 pt on screen
        while (camS * sp < 14) sp *= 4
        while (camS * sp > 56) sp /= 4
        val vw = css(width); val vh = css(height)
        val wx0 = camX; val wx1 = camX + vw / camS; val wy0 = camY; val wy1 = camY + vh / camS
        // Index range of grid marks covering the visible world area, rounded outward.
        val i0 = floor(wx0 / sp).toLong(); val i1 = ceil(wx1 / sp).toLong()
        val j0 = floor(wy0 / sp).toLong(); val j1 = ceil(wy1 / sp).toLong()
        // Skips the background when more than 40000 cells would be drawn.
        if ((i1 - i0) * (j1 - j0) > 40000) return
        // Fades minor marks from 0 at 14 pt spacing to full at 34 pt. Example: 24 pt gives 0.5.
        val dim = min(1.0, (camS * sp - 14) / 20)
        if (bg == "dots") {
            var i = i0; while (i <= i1) { var j = j0; while (j <= j1) {
                // Every fourth index in both directions is a major dot, drawn larger with a fixed
                // alpha.
                val major = i % 4 == 0L && j % 4 == 0L
                dotPaint.color = if (major) 0x571E2F6E.toInt() else Color.argb((0x33 * dim).toInt().coerceIn(0, 255), 0x1E, 0x2F, 0x6E)
                val px = ((i * sp - camX) * camS).toFloat() * dens; val py = ((j * sp - camY) * camS).toFloat() * dens
                val r = (if (major) 1.6f else 1.1f) * dens / 2
                // Dots are drawn as small squares of side 1.6 or 1.1 pt.
                c.drawRect(px - r, py - r, px + r, py + r, dotPaint); j++ } ; i++ }
        } else {
            var j = j0; while (j <= j1) {
                val major = j % 4 == 0L
                // In "lines" every line gets one fixed color. In "grid" major lines get a fixed
                // color and minor ones fade with dim.
                var col = Color.argb((0x1A * dim).toInt().coerceIn(0, 255), 0x1E, 0x2F, 0x6E)
                if (bg == "lines") col = 0x381F4FD6.toInt()
                if (major && bg != "lines") col = 0x381E2F6E.toInt()
                linePaint.color = col
                val py = ((j * sp - camY) * camS).toFloat() * dens
                c.drawLine(0f, py, width.toFloat(), py, linePaint); j++ }
            // Vertical lines are added only in grid mode.
            if (bg == "grid") { var i = i0; while (i <= i1) {
                val major = i % 4 == 0L
                linePaint.color = if (major) 0x381E2F6E.toInt() else Color.argb((0x1A * dim).toInt().coerceIn(0, 255), 0x1E, 0x2F, 0x6E)
                val px = ((i * sp - camX) * camS).toFloat() * dens
                c.drawLine(px, 0f, px, height.toFloat(), linePaint); i++ }
            }
        }
    }

    /**
     * Applies the fling step since the last frame as a camera pan, using the same direction as
     * onScroll.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            val dx = scroller.currX - lastFx; val dy = scroller.currY - lastFy
            lastFx = scroller.currX; lastFy = scroller.currY
            camX += css(dx.toFloat() ) / camS; camY += css(dy.toFloat()) / camS; postInvalidateOnAnimation()
        }
    }

    /** zoom by factor keeping (fx, fy) in place */
    fun zoomAt(ns: Double, fx: Float, fy: Float) {
        // The world point under the focus is read before the scale changes. The scale is clamped
        // to 1e-4 … 1e5.
        val s2 = ns.coerceIn(1e-4, 1e5); val wx = toWorldX(fx); val wy = toWorldY(fy)
        // Solves for the camera so the same world point stays under the focus. Example: world x
        // 100 under fx = 50 pt at scale 2 gives camX = 100 − 25 = 75.
        camS = s2; camX = wx - css(fx) / s2; camY = wy - css(fy) / s2; invalidate()
    }

    // ── touch ──

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Tool type of the pointer that caused this action, not always the first pointer.
        val tt = ev.getToolType(ev.actionIndex)
        val pen = tt == MotionEvent.TOOL_TYPE_STYLUS || tt == MotionEvent.TOOL_TYPE_ERASER
        val mouse = tt == MotionEvent.TOOL_TYPE_MOUSE
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // ↗ chip tap first
            chips.firstOrNull { it.first.contains(ev.x, ev.y) }?.let {
                onLink(it.second); swallow = true; return true
            }
            // A pending template is placed at the tap and consumes the gesture.
            placeNext?.let { place(it, ev.x, ev.y); swallow = true; return true }
            swallow = false
        }
        if (swallow) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) swallow = false
            return true   // rest of a consumed gesture
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Drawing starts for a stylus, a mouse primary button, a finger when fingerDraw is
                // on, or a lasso-tool touch on the selection box or its handles.
                val draw = pen || (mouse && (ev.buttonState and MotionEvent.BUTTON_PRIMARY) != 0) ||
                    (fingerDraw && (tt == MotionEvent.TOOL_TYPE_FINGER || tt == MotionEvent.TOOL_TYPE_UNKNOWN)) ||
                    (tool == "la" && selHit(ev.x, ev.y) != null)
                // Palm guard: finger touches are dropped while a pen is down or within 250 ms of
                // its lift.
                if (!pen && !mouse && (penDown || System.currentTimeMillis() - lastPenUp < 250)) return true // palm window
                if (draw) {
                    // Requests every stylus sample unbatched, for lower ink latency.
                    if (pen && Build.VERSION.SDK_INT >= 30) requestUnbufferedDispatch(ev)
                    if (pen) penDown = true
                    start(ev, tt); return true
                }
                // not drawing: maybe a gesture — fall through to scale/pan handling
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second pointer during pen drawing is ignored.
                if (penDown) return true
                // A second finger aborts a non-pen gesture in progress (for example, finger
                // drawing) without saving it, so the pinch can take over. Strokes already erased
                // have left the store, so an erase ends as usual and can be undone.
                if (cur != null && !pen) { if (cur?.mode == "erase") end() else cur = null; invalidate() }
            }
        }
        // While a gesture exists, every event feeds it and none reach the pan or zoom detectors.
        if (cur != null) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> move(ev)
                MotionEvent.ACTION_UP -> { end(); if (pen) { penDown = false; lastPenUp = System.currentTimeMillis() } }
                // Cancel keeps an erase, since its strokes already left the store, and drops every
                // other gesture unsaved.
                MotionEvent.ACTION_CANCEL -> { if (cur?.mode == "erase") end() else cur = null; penDown = false; invalidate() }
            }
            return true
        }
        // With a pen down but no gesture, events are consumed. Lift or cancel clears the pen state
        // and starts the palm window.
        if (penDown) { if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) { penDown = false; lastPenUp = System.currentTimeMillis() }; return true }
        // Stylus events never pan or zoom.
        if (pen) return true
        scaleDet.onTouchEvent(ev)
        // The scale detector gets the event first; pan, fling and double tap run only while no
        // pinch is in progress.
        if (!scaleDet.isInProgress) gestDet.onTouchEvent(ev)
        return true
    }

    /**
     * Two-decimal rounding. Example: 3.14159 becomes 3.14.
     */
    private fun round2(v: Float) = (v * 100).roundToInt() / 100.0

    private fun place(tpl: JSONObject, x: Float, y: Float) {
        placeNext = null
        // templates with `mk` are centred horizontally too
        val center = if (tpl.has("mk")) tpl.optDouble("bw") / 2 / camS else 0.0
        // Copies the template through a string round trip so the template itself is not modified,
        // then gives the copy a fresh id.
        val s = JSONObject(tpl.toString()).put("id", Store.uid()).put("p", 0)
            .put("pts", JSONArray(listOf(0.0, 0.0)))
            .put("o", JSONArray(listOf(toWorldX(x) - center, toWorldY(y) - tpl.optDouble("bh") / 2 / camS)))
            .put("z", camS)
        Store.addStrokes(path, listOf(s)); push(Act(listOf(s), emptyList())); invalidate()
        onPlaced(s)
    }

    /** bulk additions (one undo step) */
    fun addAll(list: List<JSONObject>) {
        // An empty list records no undo step.
        if (list.isEmpty()) return
        Store.addStrokes(path, list); push(Act(list, emptyList())); invalidate()
    }

    /** world bbox of everything on the plane (null = empty) */
    fun contentBox(): DoubleArray? {
        // Returns minX, minY, maxX, maxY in world units, or null when there are no strokes.
        val ls = strokes(); if (ls.isEmpty()) return null
        val b = doubleArrayOf(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE)
        for (s in ls) { val wb = worldBox(s); b[0] = min(b[0], wb[0]); b[1] = min(b[1], wb[1]); b[2] = max(b[2], wb[2]); b[3] = max(b[3], wb[3]) }
        return b
    }
    fun worldBoxOf(s: JSONObject) = worldBox(s)

    /** center a world box; the zoom changes only when the box doesn't fit
     *  or would show too small. */
    fun focusBox(b: DoubleArray, maxS: Double = 1.2) {
        val vw = css(width).toDouble(); val vh = css(height).toDouble()
        // Scale at which the box fills 80% of the view. Box sides under 1 world unit count as 1.
        val fit = min(vw * 0.8 / max(1.0, b[2] - b[0]), vh * 0.8 / max(1.0, b[3] - b[1]))
        // The zoom changes only if the box would not fit, or would show at under a quarter of that
        // scale, and it is then capped at maxS. Example: fit = 0.5 with camS = 0.1 gives a new
        // camS of 0.5.
        if (camS > fit || camS < fit * 0.25) camS = min(maxS, fit).coerceIn(1e-4, 1e5)
        camX = (b[0] + b[2]) / 2 - vw / 2 / camS
        camY = (b[1] + b[3]) / 2 - vh / 2 / camS
        invalidate()
    }

    /** show world point (x, y) near the top-left, zoomed so [worldW] fits the width (at most 1.2) */
    fun showTop(x: Double, y: Double, worldW: Double) {
        // Leaves a 30 pt margin on the left and right. Example: a 400 pt view with worldW = 680
        // gives 340/680 = 0.5.
        val s = min(1.2, (css(width).toDouble() - 60) / worldW).coerceIn(1e-4, 1e5)
        // Puts the world point 30 pt from the top-left corner.
        camS = s; camX = x - 30 / s; camY = y - 30 / s; invalidate()
    }

    fun allStrokes(): List<JSONObject> = strokes()

    // ── gestures ──

    private fun start(ev: MotionEvent, tt: Int) {
        // A held stylus primary button or a secondary button erases, whatever the tool.
        val buttonEraser = (ev.buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_SECONDARY)) != 0
        val erase = tool == "er" || tt == MotionEvent.TOOL_TYPE_ERASER || buttonEraser
        val x = ev.x; val y = ev.y
        val wx = toWorldX(x); val wy = toWorldY(y)
        // The eraser overrides the tool. "tt" taps for text, "la" drags the selection or starts a
        // lasso, "sh" starts a shape, and any other tool draws ink.
        val k = if (erase) Cur("erase", x, y, null) else when (tool) {
            "tt" -> Cur("tap", x, y, null)
            "la" -> {
                val hit = selHit(x, y)
                // Records which handle was hit and the selection rect at touch-down, which curXf
                // transforms.
                if (hit != null) Cur("drag", x, y, null).apply { hmode = hit; box = selScreenRect() }
                else { clearSel(); Cur("lasso", x, y, null).apply { lasso.add(x); lasso.add(y) } }
            }
            "sh" -> Cur("sh", x, y, JSONObject().put("id", Store.uid()).put("p", 0).put("t", "sh")
                .put("k", shKind).put("c", shColor).put("w", BOARD_PEN[shWi]))
            else -> { val mk = tool == "hl" || tool == "tx"
                Cur("ink", x, y, JSONObject().put("id", Store.uid()).put("p", 0)
                    .put("t", if (mk) "hl" else "pen").put("c", if (mk) hlColor else penColor)
                    .put("w", if (mk) BOARD_HL[hlWi] else BOARD_PEN[penWi]))
            }
        }
        // New strokes start at the touch point at the current zoom, so CSS pt offsets from the
        // start point are exactly stroke units.
        k.st?.put("o", JSONArray(listOf(wx, wy)))?.put("z", camS)
        // The end point and the hold anchor both start at the touch point.
        k.ex = x; k.ey = y; k.hx = x; k.hy = y
        cur = k
        if (k.mode == "ink") {
            // Points are stored as flat triples: x, y, pressure.
            k.pts.addAll(listOf(0f, 0f, pressureOf(ev.pressure, tt)))
            k.live.moveTo(0f, 0f)
            // The overlay path is used only for stylus pen strokes with a ready overlay;
            // highlighters always draw in software.
            k.fast = tt == MotionEvent.TOOL_TYPE_STYLUS && k.st?.optString("t") == "pen" &&
                overlay?.ready == true
        }
        // Erasing begins at the touch point, not only on the first move.
        if (k.mode == "erase") eraseAt(x, y, k)
        invalidate()
    }

    private fun pressureOf(p: Float, tt: Int): Float {
        // Non-stylus input gets a constant pressure of 0.5.
        if (tt != MotionEvent.TOOL_TYPE_STYLUS) return 0.5f
        val v = p.coerceIn(0.05f, 1f)
        // Example: pressure 0.333 gives 0.33, and 0.01 is raised to 0.05.
        return (v * 100).roundToInt() / 100f   // two decimals
    }

    private fun move(ev: MotionEvent) {
        val k = cur ?: return
        // Uses the first pointer's tool type for pressure.
        val tt = ev.getToolType(0)
        // Once snapped to a shape, the stroke ignores motion until lift.
        if (k.mode == "ink" && k.fixed) return   // held → shape, stays until lift
        // pen held still ~0.45 s → straighten. Stroke still starts curved; it snaps.
        if (k.mode == "ink" && !k.straight) {
            // Each move of over 4 pt away from the anchor restarts the 450 ms timer, so straighten
            // runs only after the pen rests that long. No timer exists before the first such move.
            if (hypot(ev.x - k.hx, ev.y - k.hy) > 4 * dens) {
                k.hx = ev.x; k.hy = ev.y
                k.hold?.let { removeCallbacks(it) }
                val r = Runnable { straighten(k) }
                k.hold = r
                postDelayed(r, 450)
            }
        }
        if (k.mode == "ink" && k.straight) {   // line model: just the endpoint moves
            // In line mode only the endpoint follows the pen, snapped by Shapes, with constant
            // pressure 0.5.
            val s = Shapes.snapLine(0f, 0f, css(ev.x - k.sx0), css(ev.y - k.sy0))
            k.pts.clear(); k.pts.addAll(listOf(0f, 0f, 0.5f, s[0], s[1], 0.5f))
            liveFrom(k); invalidate(); return
        }
        // Walks the batched historical samples first; index historySize stands for the current
        // sample.
        for (i in 0..ev.historySize) {
            val hx = if (i < ev.historySize) ev.getHistoricalX(i) else ev.x
            val hy = if (i < ev.historySize) ev.getHistoricalY(i) else ev.y
            val hp = if (i < ev.historySize) ev.getHistoricalPressure(i) else ev.pressure
            when (k.mode) {
                "ink" -> {
                    // Offsets from the start point in CSS pt, rounded to 0.01.
                    val x = (css(hx - k.sx0) * 100).roundToInt() / 100f
                    val y = (css(hy - k.sy0) * 100).roundToInt() / 100f
                    val pts = k.pts; val n = pts.size
                    // Drops samples within 0.2 pt of the last kept point (0.2² = 0.04).
                    if ((x - pts[n - 3]) * (x - pts[n - 3]) + (y - pts[n - 2]) * (y - pts[n - 2]) < 0.04f) continue
                    val px = pts[n - 3]; val py = pts[n - 2]
                    pts.addAll(listOf(x, y, pressureOf(hp, tt)))
                    // Smooths with quadratics: the previous point is the control point and the
                    // midpoint to the new point is the end.
                    k.live.quadTo(px, py, (x + px) / 2, (y + py) / 2)
                    if (k.fast) {
                        val m = k.pts.size
                        // The overlay segment runs from the midpoint before the previous point to
                        // the new midpoint, matching the software path. With fewer than three
                        // points it starts at the previous point.
                        val ax = if (m >= 9) (k.pts[m - 9] + px) / 2 else px
                        val ay = if (m >= 9) (k.pts[m - 8] + py) / 2 else py
                        val ap = (k.pts[m - 4] + k.pts[m - 1]) / 2
                        val st = k.st!!
                        // Width scales with the average pressure of the two latest points.
                        // Example: w = 2.4 and pressure 0.5 give 2.4 × 1.0; the floor is 0.5 pt
                        // before density.
                        val w = max(0.5f, st.optDouble("w").toFloat() * (0.6f + 0.8f * ap)) * dens
                        // A color the parser rejects draws black on the overlay.
                        val col = try { Color.parseColor(st.optString("c")) } catch (_: Exception) { Color.BLACK }
                        overlay?.seg(InkOverlay.Seg(k.sx0 + ax * dens, k.sy0 + ay * dens, k.sx0 + px * dens, k.sy0 + py * dens, k.sx0 + (x + px) / 2 * dens, k.sy0 + (y + py) / 2 * dens, w, col))
                    }
                    k.ex = hx; k.ey = hy
                }
                else -> {
                    // Erase and lasso consume every sample, so fast motion leaves no gaps.
                    if (k.mode == "erase") eraseAt(hx, hy, k)
                    if (k.mode == "lasso") { k.lasso.add(hx); k.lasso.add(hy) }
                    k.ex = hx; k.ey = hy
                }
            }
        }
        invalidate()
    }

    /** hold fired mid-stroke: snap to a shape if it fits (→ stays until lift,
     *  motion aborted), else straight line (keeps drawing, endpoint follows). */
    private fun straighten(k: Cur) {
        // Ignores a timer from an older gesture or an already converted stroke, and needs at least
        // three points.
        if (cur !== k || k.mode != "ink" || k.straight || k.fixed || k.pts.size < 9) return
        val shape = Shapes.shapeOf(k.pts)
        // A recognized shape replaces the points and freezes the stroke until lift.
        if (shape != null) { k.fixed = true; k.pts.clear(); k.pts.addAll(shape) }
        else {
            val last = k.pts.size; val dx = k.pts[last - 3] - k.pts[0]; val dy = k.pts[last - 2] - k.pts[1]
            // A stroke whose endpoint is less than 16 pt from its start stays freehand.
            if (hypot(dx, dy) * dens < 16 * dens) return   // too short to call a line
            k.straight = true
            val s = Shapes.snapLine(0f, 0f, k.pts[last - 3], k.pts[last - 2])
            // The line model keeps only the start and the snapped end.
            k.pts.clear(); k.pts.addAll(listOf(0f, 0f, 0.5f, s[0], s[1], 0.5f))
        }
        // The overlay ink is cancelled, and onDraw renders the snapped result from here on.
        if (k.fast) { overlay?.cancel(); k.fast = false }   // software path draws from here on
        liveFrom(k)
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        invalidate()
    }

    /** rebuild the live Path from the current point list */
    private fun liveFrom(k: Cur) {
        // Fewer than one point leaves the path empty.
        k.live.reset(); val pts = k.pts; if (pts.size < 3) return
        k.live.moveTo(pts[0], pts[1])
        // Exactly two points, as in a straightened line, draw as a plain segment.
        if (pts.size == 6) { k.live.lineTo(pts[3], pts[4]); return }
        var i = 3
        // Uses the same midpoint scheme as move(), so a rebuilt path matches the incrementally
        // drawn one.
        while (i < pts.size) { val px = pts[i - 3]; val py = pts[i - 2]; k.live.quadTo(px, py, (pts[i] + px) / 2, (pts[i + 1] + py) / 2); i += 3 }
        // Finishes at the last point itself rather than its midpoint.
        k.live.lineTo(pts[pts.size - 3], pts[pts.size - 2])
    }

    /** erase every stroke touched at screen point (x, y) */
    private fun eraseAt(x: Float, y: Float, k: Cur) {
        val d = doc ?: return
        val wx = toWorldX(x); val wy = toWorldY(y)
        val hits = ArrayList<JSONObject>()
        for (s in d.strokes.values) {
            val (ox, oy, sc) = os(s)
            // radius: 12 screen CSS pt, in the stroke's own units
            if (Ink.hits(s, ((wx - ox) * sc).toFloat(), ((wy - oy) * sc).toFloat(), (12.0 * sc / camS).toFloat())) hits.add(s)
        }
        if (hits.isEmpty()) return
        // Removals build up over the whole gesture and become one undo act in end().
        k.removed.addAll(hits)
        Store.deleteStrokes(path, hits.map { it.getString("id") })
    }

    private fun end() {
        // The gesture is cleared before any store writes happen.
        val k = cur ?: return; cur = null
        // Stops a pending straighten from firing after lift.
        k.hold?.let { removeCallbacks(it) }
        if (k.fast) post { overlay?.done() }
        when (k.mode) {
            "ink" -> { val st = k.st!!
                // A single tap gets a second point 0.01 pt away with the same pressure, so it is
                // stored as a visible dot.
                if (k.pts.size == 3) { k.pts.add(0.01f); k.pts.add(0f); k.pts.add(k.pts[2]) }
                st.put("pts", JSONArray(k.pts.map { it.toDouble() }))
                Store.addStrokes(path, listOf(st)); push(Act(listOf(st), emptyList())) }
            "sh" -> { val st = k.st!!
                val ex = css(k.ex - k.sx0); val ey = css(k.ey - k.sy0)
                // Shapes shorter than 6 pt are dropped.
                if (hypot(ex, ey) >= 6f) {
                    // end point relative to the origin, in CSS pt
                    st.put("pts", JSONArray(listOf(0.0, 0.0, round2(ex), round2(ey))))
                    Store.addStrokes(path, listOf(st)); push(Act(listOf(st), emptyList())) }
            }
            "tap" -> if (hypot(k.ex - k.sx0, k.ey - k.sy0) < 12 * dens) {
                val wx = toWorldX(k.sx0); val wy = toWorldY(k.sy0)
                // topmost text under cursor (4 pt slop at this zoom)
                val hit = strokes().lastOrNull { s -> if (s.optString("t") != "txt") false else {
                    // The 4 pt margin is constant on screen, so it shrinks in world units as you
                    // zoom in.
                    val b = worldBox(s); val m = 4.0 / camS
                    wx in b[0] - m..b[2] + m && wy in b[1] - m..b[3] + m } }
                onTextRequest(wx, wy, hit)
            }
            "drag" -> { val sel = selIds; val d = doc; val t = curXf(k)
                // Commits only a real transform; a move shorter than 2 px counts as a tap.
                if (sel != null && d != null && t != null && !t.none && !(t.kind == "move" && hypot(t.dx, t.dy) < 2f)) {
                    val olds = sel.mapNotNull { d.strokes[it] }
                    // The transform anchor converted to world units.
                    val wx = toWorldX(t.ax); val wy = toWorldY(t.ay)
                    val nw = olds.map { s0 -> val (ox, oy, sc) = os(s0)
                        when (t.kind) {
                            "scale" -> JSONObject(s0.toString()).put("id", Store.uid())
                                .put("o", JSONArray(listOf(wx + (ox - wx) * t.f, wy + (oy - wy) * t.f))).put("z", sc / t.f)
                            "rot" -> Xform.rotate(s0, t.deg, ((wx - ox) * sc).toFloat(), ((wy - oy) * sc).toFloat())
                            else -> JSONObject(s0.toString()).put("id", Store.uid()).put("o", JSONArray(listOf(ox + css(t.dx) / camS, oy + css(t.dy) / camS))) } }
                    Store.deleteStrokes(path, olds.map { it.getString("id") })
                    Store.addStrokes(path, nw)
                    // The selection follows the replacement strokes, since they have new ids.
                    push(Act(nw, olds)); selIds = nw.map { it.getString("id") }.toMutableSet() } }
            "erase" -> if (k.removed.isNotEmpty()) push(Act(emptyList(), k.removed.toList()))
            "lasso" -> {
                val lp = k.lasso
                val set = HashSet<String>()
                // a tiny lasso counts as a tap: pick the topmost image/text box under it
                var x0 = Float.MAX_VALUE; var x1 = -Float.MAX_VALUE; var y0 = Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
                // Screen bounding box of the lasso.
                var i = 0; while (i + 1 < lp.size) { x0 = min(x0, lp[i]); x1 = max(x1, lp[i]); y0 = min(y0, lp[i + 1]); y1 = max(y1, lp[i + 1]); i += 2 }
                // Width plus height under 14 pt counts as a tap: only images and text boxes under
                // the start point are picked, topmost first.
                if (x1 - x0 + (y1 - y0) < 14 * dens) {
                    val wx = toWorldX(k.sx0); val wy = toWorldY(k.sy0)
                    strokes().lastOrNull { s -> val tp = s.optString("t")
                        (tp == "img" || tp == "txt") && run { val b = worldBox(s); wx in b[0]..b[2] && wy in b[1]..b[3] } }
                        ?.let { set.add(it.getString("id")) }
                } else if (lp.size >= 6) for (s in strokes()) {
                    val b = worldBox(s)
                    val scx = (b[0] + b[2]) / 2 - camX; val scy = (b[1] + b[3]) / 2 - camY   // → screen
                    if (inPoly((scx * camS).toFloat() * dens, (scy * camS).toFloat() * dens, lp)) set.add(s.getString("id"))
                }
                // An empty result leaves no selection, but the count is still reported.
                selIds = if (set.isEmpty()) null else set; onSelChanged(set.size)
            }
        }
        invalidate()
    }

    // ── selection helpers ──

    private fun selHit(x: Float, y: Float): String? {
        if (selIds == null) return null
        // With no selection, or no stored stroke left in it, no handle can be hit.
        return SelUi.hit(selScreenRect() ?: return null, x, y, dens)
    }

    /** this gesture's transform of the selection box */
    private fun curXf(k: Cur): SelUi.Xf? {
        val b = k.box ?: return null
        // Derives the transform from the handle, the start box and the path from start to current
        // point.
        return SelUi.xf(k.hmode, b, k.sx0, k.sy0, k.ex, k.ey, dens)
    }

    private fun selScreenRect(): RectF? {
        val sel = selIds ?: return null
        val d = doc ?: return null
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE; var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        // Ids that no longer exist in the document are skipped.
        for (id in sel) { val s = d.strokes[id] ?: continue; val b = worldBox(s)
            x0 = min(x0, b[0]); y0 = min(y0, b[1]); x1 = max(x1, b[2]); y1 = max(y1, b[3]) }
        // Null when none of the selected ids exist.
        if (x0 > x1) return null
        return RectF(((x0 - camX) * camS).toFloat() * dens, ((y0 - camY) * camS).toFloat() * dens,
            ((x1 - camX) * camS).toFloat() * dens, ((y1 - camY) * camS).toFloat() * dens)
    }

    private fun inPoly(x: Float, y: Float, p: List<Float>): Boolean {
        // Even-odd ray casting: each polygon edge crossed by a ray to the right flips the result.
        var c = false; val n = p.size / 2; var j = n - 1
        for (i in 0 until n) {
            val xi = p[i * 2]; val yi = p[i * 2 + 1]; val xj = p[j * 2]; val yj = p[j * 2 + 1]
            // A horizontal edge is given a tiny divisor instead of zero.
            if (yi > y != yj > y && x < (xj - xi) * (y - yi) / (if (yj - yi == 0f) 1e-6f else yj - yi) + xi) c = !c
            j = i
        }
        return c
    }

    /**
     * Notifies and redraws only when there was a selection.
     */
    override fun clearSel() { if (selIds != null) { selIds = null; onSelChanged(0); invalidate() } }

    /**
     * Null means no selection; ids refer to document strokes.
     */
    private var selIds: MutableSet<String>? = null

    /** delete the selected objects (one undo step) */
    fun deleteSelection() {
        val sel = selIds ?: return
        val d = doc ?: return
        // Stale ids are ignored; the whole deletion is one undo act.
        val olds = sel.mapNotNull { d.strokes[it] }
        Store.deleteStrokes(path, olds.map { it.getString("id") })
        push(Act(emptyList(), olds)); clearSel()
    }

    /** recolor the selection in place. Images are left alone. */
    fun recolorSelection(color: String) {
        val sel = selIds ?: return
        val d = doc ?: return
        // Images are dropped, and since the selection is then reset to the copies, they also leave
        // the selection.
        val olds = sel.mapNotNull { d.strokes[it] }.filter { it.optString("t") != "img" }
        // Recoloring replaces each stroke with a copy under a fresh id, so undo can restore the
        // originals.
        val news = olds.map { JSONObject(it.toString()).put("id", Store.uid()).put("c", color) }
        Store.deleteStrokes(path, olds.map { it.getString("id") })
        Store.addStrokes(path, news)
        push(Act(news, olds))
        selIds = news.map { it.getString("id") }.toMutableSet()
        invalidate()
    }

    fun addImage(src: String, iw: Float, ih: Float) {
        // place at screen center, width ~50% of view (world px == CSS pt)
        val wCss = css(width) * 0.5f; val hCss = ih * wCss / iw
        // The origin is chosen so the image centers in the view.
        val wx = toWorldX(width / 2f) - wCss / 2 / camS
        val wy = toWorldY(height / 2f) - hCss / 2 / camS
        // With z = camS and bw/bh in screen pt, the world size is wCss/camS, so it appears at that
        // size at the current zoom.
        val s = JSONObject().put("id", Store.uid()).put("p", 0).put("t", "img").put("c", "#000000")
            .put("src", src).put("o", JSONArray(listOf(wx, wy))).put("z", camS)
            .put("pts", JSONArray(listOf(0.0, 0.0))).put("bw", round2(wCss)).put("bh", round2(hCss))
        Store.addStrokes(path, listOf(s)); push(Act(listOf(s), emptyList())); invalidate()
    }

    // ── text ──

    fun commitText(wx: Double, wy: Double, st: TextStyle?, existing: JSONObject?) {
        // The replaced text, if any, is what undo restores.
        val removed = listOfNotNull(existing)
        // A null style deletes the existing text; with no existing text nothing happens.
        if (st == null) { // emptied = delete
            if (existing != null) { Store.deleteStrokes(path, listOf(existing.getString("id"))); push(Act(emptyList(), removed)) }
            return
        }
        // Existing text keeps its origin and scale. New text sits at the tap at the current zoom,
        // raised by 0.6 of the font size in world units.
        val base = existing?.let { JSONObject(it.toString()) } ?: JSONObject()
            .put("o", JSONArray(listOf(wx, wy - st.fs * 0.6 / camS))).put("z", camS)
            .put("pts", JSONArray(listOf(0.0, 0.0)))
        // A fresh id keeps the replacement distinct from the text it replaces.
        val s = st.applyTo(base).put("id", Store.uid()).put("p", 0)
        if (existing != null) Store.deleteStrokes(path, listOf(existing.getString("id")))
        Store.addStrokes(path, listOf(s)); push(Act(listOf(s), removed))
    }

    /**
     * Example: ttSize 14 gives 18.2, rounded to 18.
     */
    val defaultTextSize get() = (ttSize * 1.3f).roundToInt().toFloat()

    /** the single selected object when it's text (else null) */
    fun selectedText(): JSONObject? {
        val sel = selIds ?: return null
        // Exactly one object must be selected.
        if (sel.size != 1) return null
        val s = doc?.strokes?.get(sel.first()) ?: return null
        return if (s.optString("t") == "txt") s else null
    }

    /** open the text request for the selected text */
    fun editSelectedText() {
        val s = selectedText() ?: return
        val (ox, oy, sc) = os(s)
        // The selection is cleared before the request; the text's origin stands in for a tap
        // point.
        clearSel()
        onTextRequest(ox, oy, s)
    }

    // ── undo / redo ──

    private fun push(a: Act) { undoStack.add(a); redoStack.clear(); onInkChanged() }

    /**
     * Deletes the act's added strokes and re-adds its removed ones under fresh ids. The returned
     * inverse lists the re-added copies as added, so a second apply deletes them by their new ids.
     */
    private fun apply(a: Act): Act {   // perform + return inverse
        if (a.added.isNotEmpty()) Store.deleteStrokes(path, a.added.map { it.getString("id") })
        val re = a.removed.map { JSONObject(it.toString()).put("id", Store.uid()) }
        if (re.isNotEmpty()) Store.addStrokes(path, re)
        return Act(re, a.added)
    }

    /**
     * Applying the undone act yields its inverse, which becomes the redo entry; redo mirrors this.
     */
    fun undo() { if (undoStack.isEmpty()) return; redoStack.add(apply(undoStack.removeAt(undoStack.size - 1))); onInkChanged() }
    fun redo() { if (redoStack.isEmpty()) return; undoStack.add(apply(redoStack.removeAt(redoStack.size - 1))); onInkChanged() }

    /** the gesture in progress: mode, start point (screen px) and its working state */
    private class Cur(val mode: String, val sx0: Float, val sy0: Float, val st: JSONObject?) {
        /**
         * Flat x, y, pressure triples in CSS pt relative to sx0, sy0.
         */
        val pts = ArrayList<Float>()
        /**
         * Software preview path, in the same units as pts.
         */
        val live = Path()
        /**
         * Strokes erased so far in this gesture.
         */
        val removed = ArrayList<JSONObject>()
        /**
         * Lasso points as screen px x, y pairs.
         */
        val lasso = ArrayList<Float>()
        /**
         * Handle hit by a drag, as reported by SelUi.hit.
         */
        var hmode = "move"
        /**
         * Selection rect at drag start; it is null for other modes, so curXf returns null for
         * them.
         */
        var box: RectF? = null
        /**
         * Latest touch position in screen px.
         */
        var ex = 0f; var ey = 0f
        /**
         * Anchor for hold detection; moving over 4 pt from it restarts the timer.
         */
        var hx = 0f; var hy = 0f
        /**
         * fast: overlay drawing is active. fixed: the stroke snapped to a shape. straight: the
         * stroke is in line mode.
         */
        var fast = false; var fixed = false; var straight = false
        /**
         * Pending straighten timer, removed on further motion or at lift.
         */
        var hold: Runnable? = null
    }

}
