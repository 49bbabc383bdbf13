/*
 * Shows a PDF as a vertical strip of pages that can be zoomed and panned, and turns pen,
 * highlighter, shape, text-markup, eraser, lasso, laser and pick gestures into JSON strokes kept
 * per document in Store. open() measures every page into sizes and tops. Every move then goes
 * through clamp() and changed(), which report the current page and start a render coroutine. That
 * coroutine fills whole-page bitmaps and, when zoomed, sharp tiles of the visible area on the
 * single worker thread. onDraw stacks paper, bitmaps, strokes grouped per page, search hits and
 * pick overlays, while touch input builds a Cur for the running gesture that end() turns into
 * stored strokes plus an Act on the undo stack.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.OverScroller
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Die PDF-Ansicht: Seiten untereinander, Zoom und Verschieben, Notizen je Seite.
 *
 * Positionen nach außen (Striche, Treffer, Auswahl, Rückrufe) sind PDF-Punkte im Anzeigeraum der
 * Seite: Ursprung oben links, y nach unten, Seiten ab 0 – so wie Burn, Pdfx und die Werkzeuge sie
 * nehmen. Bildschirm: x = pageLeft(i) + px·k, y = pageTop(i) + py·k mit k = Pixel je Punkt.
 */
class DocView(ctx: Context) : View(ctx), InkTools {
    /** Ein Suchtreffer: Seite und Rechtecke [x, y, w, h, x, y, w, h, …] in Punkten. */
    class Hit(val page: Int, val r: List<Float>)

    /**
     * Pixels per dp; screen tolerances such as 4, 12 and 16 dp are multiplied by it and, where
     * they are compared with page points, divided by k.
     */
    private val dens = resources.displayMetrics.density

    // ── Werkzeuge (InkTools) ──
    override var tool = "pen"; override var penColor = "#1A1A1A"; override var hlColor = "#FFE14D"
    override var txColor = "#FFE14D"; override var txKind = "hl"; override var shColor = "#D6262B"
    override var shKind = "line"; override var ttColor = "#1A1A1A"; override var ttSize = 14f
    /**
     * Width indices; start() clamps each to 0..2 before looking it up in Ink.PEN_W or Ink.HL_W.
     */
    override var penWi = 1; override var hlWi = 1; override var shWi = 1
    /**
     * When true, finger and unknown-type touches draw like the pen instead of scrolling; palm
     * rejection in onTouchEvent still applies to fingers.
     */
    override var fingerDraw = false

    // ── Rückrufe an den Anzeiger ──
    var onPage: (Int) -> Unit = {}
    /**
     * Fired by docListener and after every push, undo and redo, so it runs on any stroke change.
     */
    var onInkChanged: () -> Unit = {}
    /**
     * Receives the number of selected strokes, 0 when the selection is cleared.
     */
    var onSelChanged: (Int) -> Unit = {}
    /** Textfeld- oder Kommentar-Werkzeug hat getippt: Seite, Punkt, vorhandenes Feld (oder null). */
    var onTextRequest: (page: Int, x: Float, y: Float, existing: JSONObject?) -> Unit = { _, _, _, _ -> }
    /** Finger auf einer Verknüpfung: ihr "ln" ({path, pg}). */
    var onLink: (JSONObject) -> Unit = {}
    /**
     * Optional fast stylus layer; an ink stroke uses it only if ready is true when the stroke
     * starts.
     */
    var overlay: InkOverlay? = null
    val laser = Laser(this)
    /**
     * While set, every new touch becomes a laser gesture before any pick or drawing check.
     */
    var laserOn = false

    // ── Auswahlmodus der Werkzeuge ("rect", "tap" oder null) ──
    var onPickRect: (Int, RectF) -> Unit = { _, _ -> }
    var onPickTap: (Int, Float, Float) -> Unit = { _, _, _ -> }
    var onPickSel: (Int, RectF) -> Unit = { _, _ -> }
    /**
     * Per-page rectangles in page points, drawn filled over the page in pick mode; cleared when
     * pick is set to null.
     */
    val pickRects = HashMap<Int, MutableList<RectF>>()
    /**
     * Outlined rectangles (page, rect in points); the setter redraws at once.
     */
    var pickBoxes: List<Pair<Int, RectF>> = emptyList(); set(v) { field = v; invalidate() }
    /**
     * A single framed rectangle with handles; dragging a handle other than rotation emits
     * onPickSel with the new rect.
     */
    var pickSel: Pair<Int, RectF>? = null; set(v) { field = v; invalidate() }
    /** null beendet den Modus und verwirft seine Rechtecke, Rahmen und Rückrufe. */
    var pick: String? = null
        set(v) {
            field = v
            if (v == null) {
                pickRects.clear(); pickBoxes = emptyList(); pickSel = null
                onPickRect = { _, _ -> }; onPickTap = { _, _, _ -> }; onPickSel = { _, _ -> }
            }
            // Any change of mode, entering one included, drops the lasso selection.
            clearSel(); invalidate()
        }

    /**
     * Search hits drawn over the pages; hitIdx marks the one drawn with a thicker outline.
     */
    var hits: List<Hit> = emptyList(); set(v) { field = v; invalidate() }
    var hitIdx = -1; set(v) { field = v; invalidate() }

    // ── Dokument ──
    var path = ""; private set
    /**
     * Renders pages; pt below extracts character boxes for text markup. release() closes both on
     * the worker thread.
     */
    private var src: PdfSource? = null
    private var pt: PageText? = null
    private var sizes: List<FloatArray> = emptyList()      // [w, h] je Seite in Punkten
    private var tops = FloatArray(0)                       // Oberkante je Seite im Dokument (Punkte)
    /**
     * docW is the widest page plus GAP on both sides; docH ends after the last page and its gap.
     */
    private var docW = 0f; private var docH = 0f
    private var doc: NoteDoc? = null
    /**
     * Strokes grouped by page and sorted by Ink.rank, built lazily in strokes(); docListener sets
     * it back to null so the next draw regroups.
     */
    private var byPage: Map<Int, List<JSONObject>>? = null
    /**
     * Runs when the NoteDoc notifies its listeners: drops the cached grouping, redraws and passes
     * the change on.
     */
    private val docListener: () -> Unit = { byPage = null; invalidate(); onInkChanged() }
    val pageCount get() = sizes.size
    /** Läuft gerade eine Seitendarstellung? */
    var isBusy = false; private set

    // ── Ansicht ──
    private var zoom = 1f; private var sx = 0f; private var sy = 0f
    /**
     * pendingPage holds a requested page until the view has a width; lastPage is the page last
     * reported through onPage, so onPage fires only on a change.
     */
    private var pendingPage = -1; private var lastPage = -1
    private var jumped = -1          // Ziel von goTo, bis der Nutzer selbst verschiebt
    /**
     * Fit-width scale in pixels per point. Example: width 1080 px and docW 615 (595 + 2 × GAP)
     * give k0 ≈ 1.756; zoom 2 makes k ≈ 3.51.
     */
    private val k0 get() = if (docW > 0 && width > 0) width / docW else 1f
    private val k get() = k0 * zoom
    /**
     * Narrower pages are centred in docW. Example: a 420 pt page in docW 615 starts (615 − 420) /
     * 2 = 97.5 pt from the content edge.
     */
    private fun pageLeft(i: Int) = (docW - sizes[i][0]) / 2 * k - sx
    private fun pageTop(i: Int) = tops[i] * k - sy
    fun pageWidthPt(page: Int): Float = sizes.getOrNull(page)?.get(0) ?: 0f

    // ── Bitmaps ──
    private class Tile(val page: Int, val k: Float, val x: Int, val y: Int, val bmp: Bitmap)
    /**
     * One whole-page bitmap per page with the k0 it was rendered at; a page is rendered again only
     * when k0 changes, for example after a width change.
     */
    private val low = HashMap<Int, Pair<Float, Bitmap>>()
    /**
     * Sharp pieces of the visible area at one zoom; onDraw uses a tile only when its k equals the
     * current k exactly, so tiles from an older zoom are ignored.
     */
    private var tiles: List<Tile> = emptyList()
    private var renderJob: Job? = null

    /**
     * Flings run on a virtual position starting at 0; computeScroll passes the difference since
     * lastFx/lastFy to scrollBy.
     */
    private val scroller = OverScroller(ctx)
    private var lastFx = 0; private var lastFy = 0
    /**
     * Character boxes per page, loaded on demand for text markup; cleared in release().
     */
    private val chars = HashMap<Int, List<CharBox>>()

    private val paper = Paint().apply { color = Color.WHITE }
    /**
     * Strokes with a width of 0 (hairline); the other outline paints get their widths set per draw
     * and divided by kk because the canvas is scaled.
     */
    private val edge = Paint().apply { style = Paint.Style.STROKE; color = 0xFFC9CED8.toInt() }
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val hitFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55FFD600 }
    private val hitLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFF08C00.toInt() }
    /**
     * Semi-opaque black used to fill pickRects.
     */
    private val redFill = Paint().apply { color = 0xB3000000.toInt() }
    private val boxLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF1F4FD6.toInt() }
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Ui.NAVY; strokeWidth = 1.5f * dens
        pathEffect = DashPathEffect(floatArrayOf(6f * dens, 4f * dens), 0f)
    }

    /**
     * Quick scale is switched off, so a double tap followed by a drag does not zoom; zoomAt clamps
     * the factor.
     */
    private val scaleDet = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean { zoomAt(zoom * d.scaleFactor, d.focusX, d.focusY); return true }
    }).apply { isQuickScaleEnabled = false }
    private val gestDet = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // A new touch stops a running fling.
        override fun onDown(e: MotionEvent) = true.also { scroller.forceFinished(true) }
        // GestureDetector passes the distance moved as old minus new position, which is exactly
        // the offset change that keeps the content under the finger.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean { scrollBy(dx, dy); return true }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // Velocities are negated because the offset grows opposite to the finger; the bounds
            // are huge since clamp() does the real limiting.
            scroller.fling(0, 0, -vx.roundToInt(), -vy.roundToInt(), Int.MIN_VALUE / 2, Int.MAX_VALUE / 2, Int.MIN_VALUE / 2, Int.MAX_VALUE / 2)
            lastFx = 0; lastFy = 0; postInvalidateOnAnimation(); return true
        }
        override fun onSingleTapUp(e: MotionEvent): Boolean { tapAt(e.x, e.y); return true }
    })

    // ─────────────────────────────────────────────── Öffnen, Schließen

    /** Zeigt die PDF [p] (Bibliothekspfad) ab Seite [page]; wieder aufgerufen lädt es neu. */
    fun open(p: String, page: Int = 0) {
        // Reopening the same path keeps zoom and undo history; release() below still reloads the
        // file.
        val same = p == path
        release()
        path = p
        val s = PdfSource(context, Store.pdfFile(p))
        src = s; pt = PageText(Store.pdfFile(p))
        // Page sizes are read once here; everything else uses sizes and tops.
        sizes = (0 until s.pageCount).map { val (w, h) = s.size(it); floatArrayOf(w, h) }
        // Example with GAP 10 and page heights 842 and 595: tops = [10, 862] and docH = 10 + 842 +
        // 10 + 595 + 10 = 1467.
        tops = FloatArray(sizes.size); var y = GAP
        sizes.forEachIndexed { i, wh -> tops[i] = y; y += wh[1] + GAP }
        docW = (sizes.maxOfOrNull { it[0] } ?: 0f) + 2 * GAP; docH = y
        if (!same) { undoStack.clear(); redoStack.clear(); zoom = 1f }
        // The listener registered here is removed again in release().
        val d = Store.doc(p); d.listeners.add(docListener); doc = d
        Images.onLoaded = { invalidate() }
        lastPage = -1; jumped = -1
        // goTo needs the width to compute k; before layout the page waits in pendingPage for
        // onSizeChanged.
        if (width > 0) goTo(page) else pendingPage = page
    }

    /** Gibt die Datei frei; die Notizen bleiben im Store. */
    fun close() { release(); path = ""; invalidate() }

    /**
     * Cancels rendering, unhooks the note document and drops gesture, selection and bitmaps; the
     * undo stacks stay, and open() clears them only for a different path.
     */
    private fun release() {
        renderJob?.cancel(); isBusy = false
        doc?.listeners?.remove(docListener); doc = null; byPage = null
        // A running gesture is dropped without end(), so nothing of it is stored.
        cur = null; selIds = null; chars.clear()
        val s = src; val t = pt; src = null; pt = null
        // Erst nach einer eventuell laufenden Darstellung schließen: derselbe Arbeitsfaden.
        if (s != null || t != null) Store.scope.launch(worker) { s?.close(); t?.close() }
        low.clear(); tiles = emptyList(); sizes = emptyList()
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // A pending request wins; if the view already had a width the page from currentPage() is
        // kept; otherwise page 0. goTo then recomputes sy for the new scale.
        val p = if (pendingPage >= 0) pendingPage else if (sizes.isNotEmpty() && ow > 0) currentPage() else 0
        pendingPage = -1
        if (sizes.isNotEmpty()) goTo(p)
    }

    // ─────────────────────────────────────────────── Seiten, Lage

    /** Die zuletzt angesprungene Seite, nach eigenem Verschieben die mit der größten sichtbaren Fläche. */
    fun currentPage(): Int {
        if (sizes.isEmpty()) return 0
        if (width == 0) return max(0, pendingPage)
        // After goTo the target page is reported until scrollBy or zoomAt reset jumped.
        if (jumped in sizes.indices) return jumped
        var best = 0; var area = -1f
        for (i in visiblePages()) {
            // Width of the page part that is on screen, clipped to the view on both sides.
            val w = min(pageLeft(i) + sizes[i][0] * k, width.toFloat()) - max(pageLeft(i), 0f)
            val h = min(pageTop(i) + sizes[i][1] * k, height.toFloat()) - max(pageTop(i), 0f)
            // A later page must win by more than half a square pixel, so on ties the earlier page
            // stays.
            if (w * h > area + 0.5f) { area = w * h; best = i }
        }
        return best
    }

    fun goTo(page: Int) {
        if (sizes.isEmpty()) return
        if (width == 0) { pendingPage = page; return }
        val i = page.coerceIn(0, sizes.size - 1)
        // Puts half the gap above the page at the top of the screen. Example: tops 862 gives sy =
        // 857 · k; clamp may pull it back near the end of the document.
        sy = (tops[i] - GAP / 2) * k
        clamp(); jumped = i; changed()
    }

    /** Mitte des sichtbaren Teils der aktuellen Seite als (Seite, x, y) in Punkten. */
    fun viewCenter(): Triple<Int, Float, Float> {
        val p = currentPage()
        val w = pageWidthPt(p); val h = sizes.getOrNull(p)?.get(1) ?: 0f
        // Without a layout or page size the page centre is returned.
        if (width == 0 || w == 0f) return Triple(p, w / 2, h / 2)
        val (x0, y0) = toPage(p, 0f, 0f); val (x1, y1) = toPage(p, width.toFloat(), height.toFloat())
        // Midpoint of the part of the page that is on screen. Example: page width 595, visible x
        // from −20 to 300 points gives (0 + 300) / 2 = 150.
        return Triple(p, ((max(0f, x0) + min(w, x1)) / 2).coerceIn(0f, w), ((max(0f, y0) + min(h, y1)) / 2).coerceIn(0f, h))
    }

    /**
     * Inverse of scrX/scrY: screen pixels to page points of page i, which may lie outside the
     * page.
     */
    fun toPage(i: Int, x: Float, y: Float) = Pair((x - pageLeft(i)) / k, (y - pageTop(i)) / k)
    private fun scrX(i: Int, x: Float) = pageLeft(i) + x * k
    private fun scrY(i: Int, y: Float) = pageTop(i) + y * k

    /** Seite unter der Bildschirmhöhe [y] (die nächstliegende). */
    private fun pageAt(y: Float): Int {
        // Screen y converted to document points.
        val dy = (y + sy) / k
        var i = 0
        // The boundary between two pages lies in the middle of their gap; above the first page
        // this returns 0, below the last page the last index.
        while (i + 1 < tops.size && tops[i + 1] - GAP / 2 <= dy) i++
        return i
    }

    private fun visiblePages(): IntRange {
        if (sizes.isEmpty()) return IntRange.EMPTY
        // Includes pages only partly on screen, and the nearest page when an edge falls into a
        // gap.
        return pageAt(0f)..pageAt(height.toFloat())
    }

    private fun clamp() {
        val cw = docW * k; val ch = docH * k
        // Content narrower than the view is centred with a negative sx. Example: 1000 px of
        // content in 1080 px gives sx = −40; at zoom 1 cw equals the width, so sx = 0.
        sx = if (cw <= width) (cw - width) / 2 else sx.coerceIn(0f, cw - width)
        sy = sy.coerceIn(0f, max(0f, ch - height))
    }

    /**
     * Scrolling by hand ends the goTo target, so currentPage() falls back to the largest visible
     * area.
     */
    private fun scrollBy(dx: Float, dy: Float) { sx += dx; sy += dy; jumped = -1; clamp(); changed() }

    private fun zoomAt(z: Float, fx: Float, fy: Float) {
        // Zoom is kept between 1 (fit width) and 8.
        val nz = z.coerceIn(1f, 8f); val f = nz / zoom
        // Keeps the document point under the focus fixed. Example: sx 0, focus x 540, zoom 1 → 2
        // gives f = 2 and sx = 540, so the point stays under the fingers.
        sx = (sx + fx) * f - fx; sy = (sy + fy) * f - fy; zoom = nz; jumped = -1
        clamp(); changed()
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // OverScroller reports absolute positions; only the step since the last frame is
            // scrolled.
            val dx = scroller.currX - lastFx; val dy = scroller.currY - lastFy
            lastFx = scroller.currX; lastFy = scroller.currY
            scrollBy(dx.toFloat(), dy.toFloat()); postInvalidateOnAnimation()
        }
    }

    /** Nach jeder Bewegung: neu zeichnen, Seitenwechsel melden, Darstellung anstoßen. */
    private fun changed() {
        invalidate()
        val p = currentPage()
        // onPage is called only when the page changes, not on every pixel of scrolling.
        if (p != lastPage) { lastPage = p; onPage(p) }
        scheduleRender()
    }

    // ─────────────────────────────────────────────── Darstellung (Arbeitsfaden)

    private fun scheduleRender() {
        // Any newer move cancels the render still running, so only the latest view is finished.
        renderJob?.cancel()
        if (src == null || width == 0) return
        // Über die Nachrichtenschlange: die Bewegungen eines Durchlaufs ergeben eine Darstellung.
        renderJob = Store.scope.launch {
            // The source is captured once; release() may null src while this coroutine runs.
            val s = src ?: return@launch
            isBusy = true
            try {
                // Scale and visible pages are captured at the start so all bitmaps of this pass
                // use one geometry.
                val vis = visiblePages(); val kk = k; val lk = k0
                // Whole-page bitmaps more than two pages from the visible range are dropped to
                // limit memory.
                val keep = (vis.first - 2)..(vis.last + 2)
                low.keys.filter { it !in keep }.forEach { low.remove(it) }
                // One page beyond each side is prepared so short scrolls show content at once.
                for (i in (vis.first - 1)..(vis.last + 1)) {
                    // Skips indices outside the document and pages already rendered at the current
                    // fit scale.
                    if (i !in sizes.indices || low[i]?.first == lk) continue
                    val (w, h) = sizes[i].let { it[0] to it[1] }
                    // höchstens ~4 Mio. Pixel je Seite
                    val sc = min(lk, sqrt(4e6f / (w * h)))
                    // All PdfSource calls go through the one worker thread.
                    val bmp = withContext(worker) {
                        val b = Bitmap.createBitmap(max(1, (w * sc).toInt()), max(1, (h * sc).toInt()), Bitmap.Config.ARGB_8888)
                        b.eraseColor(Color.WHITE); s.render(i, b, 0, 0, b.width, b.height); b
                    }
                    // Each finished page is shown at once instead of after the whole pass.
                    low[i] = lk to bmp; invalidate()
                }
                // Vergrößert: den sichtbaren Teil in voller Schärfe
                val out = ArrayList<Tile>()
                // Tiles only when zoomed more than 5 % past fit width; below that the whole-page
                // bitmap is sharp enough.
                if (kk > lk * 1.05f) for (i in vis) {
                    // x0/y0 is how far the page sticks out left/above the screen, in pixels at kk,
                    // so the tile starts at the first visible pixel.
                    val x0 = max(0f, -pageLeft(i)).toInt(); val y0 = max(0f, -pageTop(i)).toInt()
                    // x1/y1 end at the page edge or the screen edge, whichever comes first.
                    val x1 = min(sizes[i][0] * kk, width - pageLeft(i)).toInt(); val y1 = min(sizes[i][1] * kk, height - pageTop(i)).toInt()
                    if (x1 <= x0 || y1 <= y0) continue
                    val bmp = withContext(worker) {
                        val b = Bitmap.createBitmap(x1 - x0, y1 - y0, Bitmap.Config.ARGB_8888)
                        b.eraseColor(Color.WHITE)
                        // Passes the tile offset and the full scaled page size to render, so the
                        // tile shows that part of the page at scale kk.
                        s.render(i, b, x0, y0, (sizes[i][0] * kk).toInt(), (sizes[i][1] * kk).toInt()); b
                    }
                    out.add(Tile(i, kk, x0, y0, bmp))
                }
                // Replaces all tiles at once; the previous ones stay visible until this point.
                tiles = out; invalidate()
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // reported as a crash.
                if (t is CancellationException) throw t
                Crash.report("Seite darstellen", t)
            } finally { isBusy = false }
        }
    }

    // ─────────────────────────────────────────────── Zeichnen

    private fun strokes(page: Int): List<JSONObject> {
        // Builds the page grouping from all strokes only when the cache is empty; key "p" is the
        // page index.
        val m = byPage ?: (doc?.strokes?.values?.groupBy { it.optInt("p") }
            ?.mapValues { (_, l) -> l.sortedBy { Ink.rank(it) } } ?: emptyMap()).also { byPage = it }
        return m[page] ?: emptyList()
    }

    override fun onDraw(c: Canvas) {
        // Background behind and between the pages.
        c.drawColor(0xFFE6E8EE.toInt())
        if (sizes.isEmpty()) return
        val kk = k
        val sel = selIds
        // A lasso drag in progress; xf is its transform, applied to the selected strokes while
        // they are dragged.
        val cm = cur?.takeIf { it.mode == "drag" }
        val xf = cm?.let { curXf(it) }
        for (i in visiblePages()) {
            val l = pageLeft(i); val t = pageTop(i)
            val r = RectF(l, t, l + sizes[i][0] * kk, t + sizes[i][1] * kk)
            c.drawRect(r, paper)
            // Page bitmap stretched over the page; sharp tiles are drawn on top at their exact
            // pixel position.
            low[i]?.let { c.drawBitmap(it.second, null, r, bmpPaint) }
            for (tl in tiles) if (tl.page == i && tl.k == kk) c.drawBitmap(tl.bmp, l + tl.x, t + tl.y, null)
            c.drawRect(r, edge)
            // Clips to the page so strokes and overlays never paint into the gap.
            c.save(); c.clipRect(r)
            for (s in strokes(i)) {
                c.save()
                // The drag transform is in screen pixels, so it is applied before the canvas is
                // moved and scaled into page points.
                if (xf != null && sel != null && s.optString("id") in sel) xf.apply(c)
                c.translate(l, t); c.scale(kk, kk); Ink.draw(c, s); c.restore()
            }
            // From here on the canvas works in page points for hits, pick rectangles and the live
            // stroke.
            c.translate(l, t); c.scale(kk, kk)
            for ((n, h) in hits.withIndex()) if (h.page == i) {
                // Widths are divided by kk so lines keep the same width on screen at every zoom;
                // the current hit gets 2.5 dp, the others 1.2 dp.
                hitLine.strokeWidth = (if (n == hitIdx) 2.5f else 1.2f) * dens / kk
                quads(h.r) { q -> c.drawRect(q, hitFill); c.drawRect(q, hitLine) }
            }
            // These overlays are drawn in page points under the clip of the page.
            pickRects[i]?.forEach { c.drawRect(it, redFill) }
            boxLine.strokeWidth = 1.5f * dens / kk
            for ((p, b) in pickBoxes) if (p == i) c.drawRect(b, boxLine)
            // The gesture still in progress, only on its own page.
            cur?.takeIf { it.page == i }?.let { drawLive(c, it) }
            c.restore()
        }
        // The lasso is stored in screen pixels and needs at least two points (four numbers) to
        // draw.
        cur?.takeIf { it.mode == "lasso" && it.lasso.size >= 4 }?.let { k ->
            val lp = Path(); lp.moveTo(k.lasso[0], k.lasso[1])
            var j = 2; while (j + 1 < k.lasso.size) { lp.lineTo(k.lasso[j], k.lasso[j + 1]); j += 2 }
            c.drawPath(lp, selPaint)
        }
        cur?.takeIf { it.mode == "prect" }?.let { c.drawRect(RectF(it.x0, it.y0, it.ex, it.ey).apply { sort() }, selPaint) }
        // During a drag the frame follows the gesture box, otherwise it is computed from the
        // selected strokes.
        if (sel != null) (cm?.box ?: selScreenRect())?.let { SelUi.draw(c, it, dens, xf) }
        pickSel?.let { (p, b) ->
            val ps = cur?.takeIf { it.mode == "psel" }
            // While its frame is dragged, the pick rectangle is drawn with the live transform.
            SelUi.draw(c, ps?.box ?: pickScreenRect(p, b), dens, ps?.let { curXf(it) })
        }
        // The laser is drawn last, above everything else.
        laser.draw(c)
    }

    /** Rechtecke [x, y, w, h, …] einzeln. */
    private inline fun quads(r: List<Float>, f: (RectF) -> Unit) {
        // Reads groups of four numbers; an incomplete group at the end is ignored.
        var j = 0; while (j + 3 < r.size) { f(RectF(r[j], r[j + 1], r[j] + r[j + 2], r[j + 1] + r[j + 3])); j += 4 }
    }

    /** Der entstehende Strich, in Seitenpunkten (die Leinwand ist schon auf die Seite gelegt). */
    private fun drawLive(c: Canvas, k: Cur) {
        // Only gestures with a stroke draw here; drag, lasso, erase and pick gestures have none.
        val st = k.st ?: return
        if (k.mode == "ink" && k.fast) return        // der schnelle Stift zeichnet ihn
        // The stroke object is rewritten every frame; text markup shows the character rectangles
        // it would cover, not the dragged line.
        st.put("pts", jarr(if (k.mode == "tx") txRects(k) else k.pts))
        Ink.forget(st.getString("id")); Ink.draw(c, st)
    }

    // ─────────────────────────────────────────────── Berührung

    private var cur: Cur? = null
    /**
     * Set when a palm touch is rejected; the rest of that touch sequence is consumed until up or
     * cancel.
     */
    private var swallow = false
    /**
     * penDown and lastPenUp drive palm rejection of fingers.
     */
    private var penDown = false
    private var lastPenUp = 0L

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (sizes.isEmpty()) return true
        // Tool type of the pointer that changed with this event.
        val tt = ev.getToolType(ev.actionIndex)
        val pen = tt == MotionEvent.TOOL_TYPE_STYLUS || tt == MotionEvent.TOOL_TYPE_ERASER
        val mouse = tt == MotionEvent.TOOL_TYPE_MOUSE
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            swallow = false
            // Handballen: Finger während und bis 250 ms nach dem Stift bleiben ohne Wirkung.
            if (!pen && !mouse && (penDown || System.currentTimeMillis() - lastPenUp < 250)) { swallow = true; return true }
            // Stylus, eraser, mouse with primary button, or finger when fingerDraw is on, start a
            // drawing gesture; other touches scroll and zoom.
            val draw = pen || (mouse && (ev.buttonState and MotionEvent.BUTTON_PRIMARY) != 0) ||
                (fingerDraw && (tt == MotionEvent.TOOL_TYPE_FINGER || tt == MotionEvent.TOOL_TYPE_UNKNOWN))
            val x = ev.x; val y = ev.y; val pg = pageAt(y)
            // Decides the gesture type on the first touch; null leaves the event to the gesture
            // detectors.
            cur = when {
                // The laser wins over pick mode and every tool.
                laserOn -> Cur("laser", pg, x, y).also { laser.start(x, y) }
                pick != null -> {
                    // Touching a handle of pickSel other than rotation starts a frame drag; other
                    // touches in pick mode need a drawing input.
                    val ps = pickSel; val h = ps?.let { SelUi.hit(pickScreenRect(it.first, it.second), x, y, dens) }
                    if (ps != null && h != null && h != "rot") Cur("psel", ps.first, x, y).apply { hmode = h; box = pickScreenRect(ps.first, ps.second) }
                    else if (draw) Cur(if (pick == "rect") "prect" else "ptap", pg, x, y) else null
                }
                // With the lasso tool a finger can still grab an existing selection although it
                // does not draw.
                draw || (tool == "la" && selHit(x, y) != null) -> start(ev, tt, pg)
                else -> null
            }
            if (cur != null) {
                // On API 30 and newer, stylus events are requested without batching for faster
                // response.
                if (pen) { penDown = true; if (Build.VERSION.SDK_INT >= 30) requestUnbufferedDispatch(ev) }
                invalidate(); return true
            }
        }
        if (swallow) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) swallow = false
            return true
        }
        if (ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            // While the pen is down, additional pointers are ignored.
            if (penDown) return true
            // Ein zweiter Finger bricht das Fingerzeichnen ab; das Zoomen übernimmt.
            if (cur != null && !pen) cancelCur()
        }
        // A running gesture gets all further events; the gesture detectors never see them.
        if (cur != null) {
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> move(ev)
                MotionEvent.ACTION_UP -> { end(); if (pen) { penDown = false; lastPenUp = System.currentTimeMillis() } }
                MotionEvent.ACTION_CANCEL -> { cancelCur(); penDown = false }
            }
            return true
        }
        // Pen events that started no gesture are consumed until the pen lifts, and the lift time
        // still counts for palm rejection.
        if (penDown) {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) { penDown = false; lastPenUp = System.currentTimeMillis() }
            return true
        }
        // A pen never scrolls or zooms.
        if (pen) return true
        scaleDet.onTouchEvent(ev)
        // Scroll and fling are skipped while a pinch runs so both do not move the view at once.
        if (!scaleDet.isInProgress) gestDet.onTouchEvent(ev)
        return true
    }

    /** Fingertipp ohne Zeichnen: Auswahlmodus, Verknüpfung, Kommentar. */
    private fun tapAt(x: Float, y: Float) {
        // Reached only through onSingleTapUp, so this is a finger tap that started no gesture.
        val pg = pageAt(y); val (px, py) = toPage(pg, x, y)
        if (pick != null) { onPickTap(pg, px, py); return }
        // Only links ("ln") and comments ("nt" = 1) react to a tap.
        val s = topAt(pg, px, py) { it.has("ln") || it.optInt("nt") == 1 } ?: return
        // A link wins over a comment on the same stroke.
        s.optJSONObject("ln")?.let { onLink(it); return }
        onTextRequest(pg, px, py, s)
    }

    /** Oberstes Objekt der Seite unter (px, py) mit 4 Punkten Spielraum auf dem Bildschirm. */
    private fun topAt(pg: Int, px: Float, py: Float, f: (JSONObject) -> Boolean): JSONObject? {
        // 4 dp expressed in page points. Example: density 2.75 and k 1.756 give about 6.3 points
        // of margin.
        val m = 4 * dens / k
        // Strokes are sorted by rank for drawing, so the last match is the one drawn on top.
        return strokes(pg).lastOrNull { s -> f(s) && Ink.bounds(s).let { b -> px in b.left - m..b.right + m && py in b.top - m..b.bottom + m } }
    }

    /**
     * Common skeleton of a new stroke: fresh id, page and type.
     */
    private fun stroke(pg: Int, t: String) = JSONObject().put("id", Store.uid()).put("p", pg).put("t", t)

    private fun start(ev: MotionEvent, tt: Int, pg: Int): Cur {
        // A pressed stylus button or the secondary mouse button turns the touch into an eraser.
        val buttonEraser = (ev.buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_SECONDARY)) != 0
        val x = ev.x; val y = ev.y
        val (px, py) = toPage(pg, x, y)
        // Erasing wins over the tool; text field and comment tools only record a tap.
        val k = if (tool == "er" || tt == MotionEvent.TOOL_TYPE_ERASER || buttonEraser) Cur("erase", pg, x, y) else when (tool) {
            "tt", "nt" -> Cur("tap", pg, x, y)
            "la" -> {
                val hit = selHit(x, y)
                // On the selection frame this drags the selection; elsewhere a new lasso starts
                // and the old selection is dropped.
                if (hit != null) Cur("drag", pg, x, y).apply { hmode = hit; box = selScreenRect() }
                else { clearSel(); Cur("lasso", pg, x, y).apply { lasso.add(x); lasso.add(y) } }
            }
            "sh" -> Cur("sh", pg, x, y, stroke(pg, "sh").put("k", shKind).put("c", shColor).put("w", d2(Ink.PEN_W[shWi.coerceIn(0, 2)])))
                .apply { pts.addAll(listOf(px, py, px, py)) }
            "tx" -> Cur("tx", pg, x, y, stroke(pg, "tx").put("k", txKind).put("c", txColor))
                .apply { pts.addAll(listOf(px, py, px, py)); loadChars(pg) }
            else -> { val hl = tool == "hl"
                // Ink points are triples x, y, pressure in page points, rounded to two decimals.
                Cur("ink", pg, x, y, stroke(pg, if (hl) "hl" else "pen").put("c", if (hl) hlColor else penColor)
                    .put("w", d2(if (hl) Ink.HL_W[hlWi.coerceIn(0, 2)] else Ink.PEN_W[penWi.coerceIn(0, 2)])))
                    .apply {
                        pts.addAll(listOf(r2(px), r2(py), pressureOf(ev.pressure, tt)))
                        // Only a stylus drawing pen ink uses the fast overlay; highlighters and
                        // fingers are drawn in onDraw.
                        fast = tt == MotionEvent.TOOL_TYPE_STYLUS && !hl && overlay?.ready == true
                    }
            }
        }
        // The first touch already erases.
        if (k.mode == "erase") eraseAt(x, y, k)
        return k
    }

    private fun pressureOf(p: Float, tt: Int): Float =
        if (tt != MotionEvent.TOOL_TYPE_STYLUS) 0.5f else (p.coerceIn(0.05f, 1f) * 100).roundToInt() / 100f

    private fun r2(v: Float) = (v * 100).roundToInt() / 100f
    /**
     * Doubles are used so the JSON holds plain two-decimal numbers.
     */
    private fun d2(v: Float) = (v * 100).roundToInt() / 100.0
    private fun jarr(l: List<Float>) = JSONArray(l.map { d2(it) })

    private fun move(ev: MotionEvent) {
        val k = cur ?: return
        // Tool type of the first pointer; the gesture is tied to the pointer that started it.
        val tt = ev.getToolType(0)
        if (k.mode == "ink") {
            // A recognised shape ignores further movement until lift.
            if (k.fixed) return
            // The hold timer restarts whenever the pen has moved more than 4 dp from its last
            // anchor; holding still for 450 ms calls straighten.
            if (!k.straight && hypot(ev.x - k.hx, ev.y - k.hy) > 4 * dens) {
                // Stift ~0,45 s still gehalten → Form oder gerade Linie
                k.hx = ev.x; k.hy = ev.y
                k.hold?.let { removeCallbacks(it) }
                k.hold = Runnable { straighten(k) }.also { postDelayed(it, 450) }
            }
            // A straightened line keeps its start triple and replaces the rest with the snapped
            // end point at pressure 0.5.
            if (k.straight) {
                val (px, py) = toPage(k.page, ev.x, ev.y)
                val s = Shapes.snapLine(k.pts[0], k.pts[1], px, py)
                k.pts.subList(3, k.pts.size).clear(); k.pts.addAll(listOf(r2(s[0]), r2(s[1]), 0.5f))
                k.ex = ev.x; k.ey = ev.y; invalidate(); return
            }
        }
        // Walks all batched positions, the current one last (i == historySize), so fast strokes
        // keep their detail.
        for (i in 0..ev.historySize) {
            val hx = if (i < ev.historySize) ev.getHistoricalX(i) else ev.x
            val hy = if (i < ev.historySize) ev.getHistoricalY(i) else ev.y
            val (px, py) = toPage(k.page, hx, hy)
            when (k.mode) {
                "ink" -> {
                    val p = k.pts; val n = p.size
                    val x = r2(px); val y = r2(py)
                    // Skips points closer than 0.2 points to the last one (0.04 is 0.2 squared).
                    if ((x - p[n - 3]) * (x - p[n - 3]) + (y - p[n - 2]) * (y - p[n - 2]) < 0.04f) continue
                    val ox = p[n - 3]; val oy = p[n - 2]
                    p.addAll(listOf(x, y, pressureOf(if (i < ev.historySize) ev.getHistoricalPressure(i) else ev.pressure, tt)))
                    // The fast overlay gets each new segment directly in screen pixels.
                    if (k.fast) fastSeg(k, ox, oy, x, y)
                }
                "sh", "tx" -> { k.pts[2] = px; k.pts[3] = py }
                "erase" -> eraseAt(hx, hy, k)
                "lasso" -> { k.lasso.add(hx); k.lasso.add(hy) }
                "laser" -> laser.add(hx, hy)
            }
        }
        k.ex = ev.x; k.ey = ev.y
        invalidate()
    }

    /** Dasselbe Kurvenstück wie Ink, in Bildschirmpixeln an den schnellen Stift. */
    private fun fastSeg(k: Cur, px: Float, py: Float, x: Float, y: Float) {
        // The curve runs from the midpoint of the previous segment to the midpoint of the new one
        // with the old point as control; with fewer than three points it starts at that point.
        val m = k.pts.size
        val ax = if (m >= 9) (k.pts[m - 9] + px) / 2 else px
        val ay = if (m >= 9) (k.pts[m - 8] + py) / 2 else py
        // Average pressure of the old and new point; pts[m − 1] is the pressure just added.
        val ap = (k.pts[m - 4] + k.pts[m - 1]) / 2
        val st = k.st!!
        // Width in pixels. Example: stroke width 1.2 and pressure 0.5 give 1.2 × 1.0 = 1.2 points
        // times k; never below 0.12 points.
        val w = max(0.12f, st.optDouble("w").toFloat() * (0.6f + 0.8f * ap)) * this.k
        overlay?.seg(InkOverlay.Seg(scrX(k.page, ax), scrY(k.page, ay), scrX(k.page, px), scrY(k.page, py),
            scrX(k.page, (x + px) / 2), scrY(k.page, (y + py) / 2), w, Ink.color(st)))
    }

    private fun straighten(k: Cur) {
        // The delayed call may arrive after the gesture ended or changed, so it checks that this
        // gesture is still running, not yet changed, and has at least three points.
        if (cur !== k || k.mode != "ink" || k.straight || k.fixed || k.pts.size < 9) return
        val shape = Shapes.shapeOf(k.pts)
        // A recognised shape replaces the points and freezes the stroke.
        if (shape != null) { k.fixed = true; k.pts.clear(); k.pts.addAll(shape.map { r2(it) }) }
        else {
            val n = k.pts.size
            // Lines shorter than 16 dp on screen stay freehand; the timer starts again only after
            // the next move.
            if (hypot(k.pts[n - 3] - k.pts[0], k.pts[n - 2] - k.pts[1]) * this.k < 16 * dens) return
            k.straight = true
            val s = Shapes.snapLine(k.pts[0], k.pts[1], k.pts[n - 3], k.pts[n - 2])
            // The start keeps its position, its pressure becomes 0.5, and the snapped end point is
            // appended.
            k.pts.subList(3, n).clear(); k.pts[2] = 0.5f; k.pts.addAll(listOf(r2(s[0]), r2(s[1]), 0.5f))
        }
        // The overlay already shows the freehand line, so it is cleared and the stroke is drawn in
        // onDraw from now on.
        if (k.fast) { overlay?.cancel(); k.fast = false }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        invalidate()
    }

    private fun eraseAt(x: Float, y: Float, k: Cur) {
        // Uses the page under the finger, not the start page, so the eraser works across pages.
        val pg = pageAt(y); val (px, py) = toPage(pg, x, y)
        // 12 dp tolerance, converted to page points.
        val hit = strokes(pg).filter { Ink.hits(it, px, py, 12 * dens / this.k) }
        if (hit.isEmpty()) return
        k.removed.addAll(hit)
        // Strokes are deleted at once; removed collects them for one undo step at the end.
        Store.deleteStrokes(path, hit.map { it.getString("id") })
    }

    private fun cancelCur() {
        // Stops the hold timer, the fast overlay and the laser of the dropped gesture.
        cur?.let { k -> k.hold?.let { removeCallbacks(it) }; if (k.fast) overlay?.cancel(); if (k.mode == "laser") laser.end()
            // erased strokes have already left the store: they stay undoable
            if (k.mode == "erase" && k.removed.isNotEmpty()) push(Act(emptyList(), k.removed.toList())) }
        cur = null; invalidate()
    }

    /**
     * A gesture counts as moved after 12 dp; below that it is treated as a tap.
     */
    private fun moved(k: Cur) = hypot(k.ex - k.x0, k.ey - k.y0) >= 12 * dens

    private fun end() {
        // cur is cleared first so a late straighten call no longer matches.
        val k = cur ?: return; cur = null
        k.hold?.let { removeCallbacks(it) }
        // Posted, so the overlay finishes after the current event.
        if (k.fast) post { overlay?.done() }
        k.st?.let { Ink.forget(it.getString("id")) }
        // Start point in page points, used by the tap-like cases.
        val (px0, py0) = toPage(k.page, k.x0, k.y0)
        when (k.mode) {
            "laser" -> laser.end()
            "ink" -> { val st = k.st!!
                // A single point is doubled 0.01 points to the right so a dot has a length.
                if (k.pts.size == 3) k.pts.addAll(listOf(k.pts[0] + 0.01f, k.pts[1], k.pts[2]))
                st.put("pts", jarr(k.pts)); add(listOf(st)) }
            "sh" -> if (hypot(k.ex - k.x0, k.ey - k.y0) >= 6 * dens) {
                add(listOf(k.st!!.put("pts", jarr(k.pts)))) }
            "tx" -> textMarkup(k)
            "tap" -> if (!moved(k)) onTextRequest(k.page, px0, py0,
                topAt(k.page, px0, py0) { it.optString("t") == "txt" && (it.optInt("nt") == 1) == (tool == "nt") })
            "erase" -> if (k.removed.isNotEmpty()) push(Act(emptyList(), k.removed.toList()))
            "drag" -> dropSel(k)
            "lasso" -> lassoEnd(k)
            "ptap" -> if (!moved(k)) onPickTap(k.page, px0, py0)
            "prect" -> if (!moved(k)) onPickTap(k.page, px0, py0) else {
                val (px1, py1) = toPage(k.page, k.ex, k.ey)
                val r = RectF(min(px0, px1), min(py0, py1), max(px0, px1), max(py0, py1))
                if (r.intersect(0f, 0f, sizes[k.page][0], sizes[k.page][1])) onPickRect(k.page, r)
            }
            "psel" -> { val ps = pickSel; val t = curXf(k)
                // The pick frame changes only when the drag produced a transform.
                if (ps != null && t != null && !t.none) {
                    val b = t.box(k.box!!)
                    val (l, tp) = toPage(ps.first, b.left, b.top); val (r, bt) = toPage(ps.first, b.right, b.bottom)
                    // The new rect is stored and reported in page points.
                    val nr = RectF(l, tp, r, bt); pickSel = ps.first to nr; onPickSel(ps.first, nr)
                } }
        }
        invalidate()
    }

    // ─────────────────────────────────────────────── Text markieren

    private fun loadChars(pg: Int) {
        // Each page is loaded once; the result arrives later and redraws the live markup.
        if (chars.containsKey(pg)) return
        val t = pt ?: return
        Store.scope.launch {
            val c = withContext(Dispatchers.IO) { t.chars(pg) }
            // Stores only if the same document is still open.
            if (pt === t) { chars[pg] = c; invalidate() }
        }
    }

    private fun txRects(k: Cur): List<Float> =
        chars[k.page]?.let { PageText.rects(it, k.pts[0], k.pts[1], k.pts[2], k.pts[3]) } ?: emptyList()

    /**
     * Runs after the gesture: loads missing character boxes first, then stores the markup only if
     * text was covered.
     */
    private fun textMarkup(k: Cur) {
        val t = pt ?: return
        Store.scope.launch {
            if (!chars.containsKey(k.page)) chars[k.page] = withContext(Dispatchers.IO) { t.chars(k.page) }
            val r = txRects(k)
            // Another document was opened meanwhile; the markup is dropped.
            if (pt !== t) return@launch
            if (r.isEmpty()) { Ui.toast(context, "Hier ist kein Text zum Markieren."); return@launch }
            add(listOf(k.st!!.put("pts", jarr(r))))
        }
    }

    // ─────────────────────────────────────────────── Auswahl (Lasso)

    private var selIds: MutableSet<String>? = null

    /**
     * Ids whose strokes are no longer in the document are skipped.
     */
    private fun selected(): List<JSONObject> { val d = doc ?: return emptyList(); return selIds?.mapNotNull { d.strokes[it] } ?: emptyList() }

    private fun screenBox(s: JSONObject): RectF {
        val b = Ink.bounds(s); val p = s.optInt("p")
        // A stroke with an invalid page gets an empty box.
        if (p !in sizes.indices) return RectF()
        return RectF(scrX(p, b.left), scrY(p, b.top), scrX(p, b.right), scrY(p, b.bottom))
    }

    private fun selScreenRect(): RectF? {
        val list = selected(); if (list.isEmpty()) return null
        // Union of the screen boxes of all selected strokes.
        val r = RectF(screenBox(list[0])); list.drop(1).forEach { r.union(screenBox(it)) }
        return r
    }

    private fun pickScreenRect(p: Int, b: RectF) = RectF(scrX(p, b.left), scrY(p, b.top), scrX(p, b.right), scrY(p, b.bottom))

    /**
     * Returns the handle or area hit by SelUi, null without a selection.
     */
    private fun selHit(x: Float, y: Float): String? = if (selIds == null) null else selScreenRect()?.let { SelUi.hit(it, x, y, dens) }

    /**
     * Needs the start box; null for gestures without one.
     */
    private fun curXf(k: Cur): SelUi.Xf? { val b = k.box ?: return null; return SelUi.xf(k.hmode, b, k.x0, k.y0, k.ex, k.ey, dens) }

    private fun lassoEnd(k: Cur) {
        val lp = k.lasso; val set = HashSet<String>()
        // A tiny lasso acts as a tap and selects the topmost image or text field under the start
        // point.
        if (!moved(k)) {
            // winziges Lasso = Tipp: oberstes Bild oder Textfeld
            val (px, py) = toPage(k.page, k.x0, k.y0)
            topAt(k.page, px, py) { it.optString("t") == "img" || it.optString("t") == "txt" }?.let { set.add(it.getString("id")) }
        } else if (lp.size >= 6) for (i in visiblePages()) for (s in strokes(i)) {
            // Only strokes on visible pages count, chosen by the centre of their screen box; the
            // lasso needs at least three points.
            val b = screenBox(s)
            if (inPoly(b.centerX(), b.centerY(), lp)) set.add(s.getString("id"))
        }
        // An empty result clears the selection; the listener always gets the count.
        selIds = if (set.isEmpty()) null else set; onSelChanged(set.size)
    }

    private fun inPoly(x: Float, y: Float, p: List<Float>): Boolean {
        // Even-odd ray test over the polygon, closed from the last point back to the first.
        var c = false; val n = p.size / 2; var j = n - 1
        for (i in 0 until n) {
            val xi = p[i * 2]; val yi = p[i * 2 + 1]; val xj = p[j * 2]; val yj = p[j * 2 + 1]
            // A horizontal edge gets a tiny divisor instead of 0; the y test already excludes it.
            if (yi > y != yj > y && x < (xj - xi) * (y - yi) / (if (yj - yi == 0f) 1e-6f else yj - yi) + xi) c = !c
            j = i
        }
        return c
    }

    /** Lasso losgelassen: verschobene/skalierte/gedrehte Kopien ersetzen die Auswahl (ein Schritt). */
    private fun dropSel(k: Cur) {
        val t = curXf(k) ?: return
        // No transform, or a move of less than 2 px, changes nothing.
        if (t.none || (t.kind == "move" && hypot(t.dx, t.dy) < 2f)) return
        val olds = selected()
        val nw = olds.map { s ->
            val p = s.optInt("p")
            // Moves convert pixels to points; scale and rotate convert their anchor to the page of
            // each stroke.
            when (t.kind) {
                "move" -> mapStroke(s, 1f, 0f, 0f, t.dx / this.k, t.dy / this.k)
                "scale" -> toPage(p, t.ax, t.ay).let { (ax, ay) -> mapStroke(s, t.f, ax, ay, 0f, 0f) }
                else -> toPage(p, t.ax, t.ay).let { (ax, ay) -> Xform.rotate(s, t.deg, ax, ay) }
            }
        }
        // Old strokes are replaced by the copies in one undo step.
        replace(olds, nw)
    }

    /** Kopie mit neuer id: Punkte um (ax, ay) mit [f] skaliert und um (dx, dy) verschoben. */
    private fun mapStroke(s: JSONObject, f: Float, ax: Float, ay: Float, dx: Float, dy: Float): JSONObject {
        // Copy through text so the original stays untouched, with a new id.
        val n = JSONObject(s.toString()).put("id", Store.uid())
        val t = s.optString("t"); val q = Ink.pts(s)
        // Step between points: triples for ink, x/y/w/h for markup, only the first point for text
        // fields and images, pairs otherwise.
        val step = when (t) { "pen", "hl" -> 3; "tx" -> 4; "txt", "img" -> max(2, q.size); else -> 2 }
        var i = 0
        while (i + 1 < q.size) {
            q[i] = ax + (q[i] - ax) * f + dx; q[i + 1] = ay + (q[i + 1] - ay) * f + dy
            // Markup rectangles also scale their width and height.
            if (t == "tx" && i + 3 < q.size) { q[i + 2] *= f; q[i + 3] *= f }
            i += step
        }
        n.put("pts", jarr(q.toList()))
        // Line width, box size and font size scale with the points.
        if (f != 1f) for (key in listOf("w", "bw", "bh", "fs")) if (n.has(key)) n.put(key, d2(n.getDouble(key).toFloat() * f))
        return n
    }

    private fun replace(olds: List<JSONObject>, news: List<JSONObject>) {
        // Delete and add are recorded as one Act, so undo restores the old strokes and removes the
        // copies.
        Store.deleteStrokes(path, olds.map { it.getString("id") })
        Store.addStrokes(path, news)
        // The selection moves to the new ids.
        push(Act(news, olds)); selIds = news.map { it.getString("id") }.toMutableSet(); invalidate()
    }

    /**
     * Only notifies when there was a selection.
     */
    override fun clearSel() { if (selIds != null) { selIds = null; onSelChanged(0); invalidate() } }

    fun deleteSelection() {
        val olds = selected(); if (olds.isEmpty()) return
        Store.deleteStrokes(path, olds.map { it.getString("id") })
        // Deleted strokes are recorded so undo brings them back.
        push(Act(emptyList(), olds)); clearSel()
    }

    /** Färbt die Auswahl um; Bilder bleiben. */
    fun recolorSelection(color: String) {
        // Images are skipped; if nothing else is selected nothing happens.
        val olds = selected().filter { it.optString("t") != "img" }; if (olds.isEmpty()) return
        replace(olds, olds.map { JSONObject(it.toString()).put("id", Store.uid()).put("c", color) })
    }

    // ─────────────────────────────────────────────── Hinzufügen, Text, Rückgängig

    /** Ein fertiges Objekt (Bild, Stempel, Verknüpfung …) hinzufügen, als ein Schritt. */
    fun addNew(stroke: JSONObject) { add(listOf(stroke)) }

    /**
     * Adds to the store and to the undo history in one step.
     */
    private fun add(list: List<JSONObject>) { Store.addStrokes(path, list); push(Act(list, emptyList())); invalidate() }

    /** Ergebnis des Text-Dialogs: null löscht [existing]; Kommentare (Werkzeug nt) als Zettel. */
    fun commitText(page: Int, x: Float, y: Float, st: TextStyle?, existing: JSONObject?) {
        val removed = listOfNotNull(existing)
        // Empty or blank text deletes the existing field and records that deletion; with no field
        // nothing happens.
        if (st == null || st.text.isBlank()) {
            if (existing != null) { Store.deleteStrokes(path, listOf(existing.getString("id"))); push(Act(emptyList(), removed)) }
            return
        }
        // An edited field stays a comment if it was one; a new one becomes a comment only with the
        // comment tool.
        val note = existing?.optInt("nt") == 1 || (existing == null && tool == "nt")
        // A new field is anchored above the tap: 10 points for comments, 0.6 of the font size for
        // text, e.g. 8.4 points at size 14.
        val base = existing?.let { JSONObject(it.toString()) }
            ?: JSONObject().put("pts", jarr(listOf(x, y - if (note) 10f else st.fs * 0.6f)))
        val s = st.applyTo(base).put("id", Store.uid()).put("p", page)
        // Comments keep their colour, otherwise a default yellow, and get a 20 × 20 point box.
        if (note) s.put("nt", 1).put("c", existing?.optString("c") ?: "#FFD43B").put("bw", 20).put("bh", 20)
        if (existing != null) Store.deleteStrokes(path, listOf(existing.getString("id")))
        // Replacing an existing field is one undo step with the old field as removed.
        Store.addStrokes(path, listOf(s)); push(Act(listOf(s), removed))
    }

    /**
     * One undo step: strokes that were added and strokes that were removed.
     */
    private class Act(val added: List<JSONObject>, val removed: List<JSONObject>)
    private val undoStack = ArrayList<Act>(); private val redoStack = ArrayList<Act>()
    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    /**
     * A new action makes redo impossible.
     */
    private fun push(a: Act) { undoStack.add(a); redoStack.clear(); onInkChanged() }

    /** Führt [a] rückwärts aus und liefert den Gegenschritt (wieder Hinzugefügtes mit neuen ids). */
    private fun apply(a: Act): Act {
        // Reverts by deleting what was added and adding back what was removed with fresh ids.
        // Example: Act([A], [B]) deletes A, adds B′ and returns Act([B′], [A]).
        if (a.added.isNotEmpty()) Store.deleteStrokes(path, a.added.map { it.getString("id") })
        val re = a.removed.map { JSONObject(it.toString()).put("id", Store.uid()) }
        if (re.isNotEmpty()) Store.addStrokes(path, re)
        return Act(re, a.added)
    }

    /**
     * The selection is dropped because its ids may no longer exist after the step.
     */
    fun undo() { if (undoStack.isEmpty()) return; clearSel(); redoStack.add(apply(undoStack.removeAt(undoStack.size - 1))); onInkChanged() }
    fun redo() { if (redoStack.isEmpty()) return; clearSel(); undoStack.add(apply(redoStack.removeAt(redoStack.size - 1))); onInkChanged() }

    /** Die laufende Geste: Art, Seite, Startpunkt (Bildschirm) und Arbeitsstand. */
    private class Cur(val mode: String, val page: Int, val x0: Float, val y0: Float, val st: JSONObject? = null) {
        /**
         * Ink triples or shape/markup start and end, in page points.
         */
        val pts = ArrayList<Float>()            // Seitenpunkte
        val lasso = ArrayList<Float>()          // Bildschirmpixel
        val removed = ArrayList<JSONObject>()
        /**
         * ex/ey is the last screen position; hx/hy is the anchor of the hold timer.
         */
        var ex = x0; var ey = y0; var hx = x0; var hy = y0
        /**
         * Handle mode from SelUi.hit and the screen box at the start of a drag.
         */
        var hmode = "move"; var box: RectF? = null
        /**
         * fast uses the overlay, fixed is a recognised shape, straight is a snapped line.
         */
        var fast = false; var fixed = false; var straight = false
        var hold: Runnable? = null
    }

    companion object {
        /**
         * Also half of it lies above a page after goTo.
         */
        private const val GAP = 10f   // Punkte zwischen den Seiten und am Rand
        /** Ein Faden für alle Darstellungen: PdfSource ist nicht für gleichzeitige Aufrufe gemacht. */
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "pdf-render").apply { isDaemon = true } }.asCoroutineDispatcher()
    }
}
