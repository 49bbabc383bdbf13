/*
 * Builds a PDF viewer entirely in code: a top bar, a tab row, a dock holding the canvas with its
 * floating bars, and a horizontal thumbnail strip at the bottom. Every document change enters
 * through open(), which makes sure a local copy exists, records the tab, opens the DocView and
 * resets the thumbnails. Page operations and undo go through PageOps and end in reload() if the
 * same document is still shown. Leaving a document by tab switch, link, tab close or destroy
 * launches a burn coroutine on Store.scope for the old path, so that work can outlive the
 * activity. The activity also serves as the ToolHost that tools call back into for modes, reloads
 * and file or image picks.
 */
package de.sydaro.pdfstift

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Der PDF-Anzeiger: Reiter, Seitenleiste, Zeichenfläche mit Werkzeugleiste, Werkzeuge und Menü. */
class ViewerActivity : AppCompatActivity(), ToolHost {
    override val act: AppCompatActivity get() = this
    override var folder = ""
    /**
     * Created on first access. That happens early in onCreate, when the ToolBar is built with it.
     */
    override val doc: DocView by lazy { DocView(this) }
    override val docPath get() = path
    /**
     * Stays empty until open() has shown a document; onDestroy and the failed-download branch of
     * open() both test for that.
     */
    var path = ""; private set

    lateinit var statusV: TextView
    val thumbAdapter = ThumbAdapter()
    private lateinit var titleV: TextView
    private lateinit var starV: TextView
    private lateinit var undoV: View
    private lateinit var redoV: View
    private lateinit var liveV: TextView
    private lateinit var recV: TextView
    private lateinit var led: OcrLed
    private lateinit var tabRow: LinearLayout
    private lateinit var tabScroll: HorizontalScrollView
    private lateinit var thumbs: RecyclerView
    private lateinit var modeBar: LinearLayout
    private lateinit var modeTextV: TextView
    private lateinit var selBar: LinearLayout
    private lateinit var searchBar: LinearLayout
    private lateinit var searchInfo: TextView
    private lateinit var bar: ToolBar
    private lateinit var ink: InkOverlay
    private val dp = { f: Float -> Ui.dp(this, f) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Read before the intent check, so that a TakePicture result delivered to a recreated
        // activity still finds the URI it wrote to.
        photoUri = b?.getParcelable("photoUri")
        // Without a path extra the activity ends before any view is built, and onDestroy then
        // returns early because path is still empty.
        val p = intent.getStringExtra("path") ?: run { finish(); return }
        // Built first because the undo and redo icons, chips and swatches below all come from this
        // bar.
        bar = ToolBar(this, doc, false)

        val back = Ui.text(this, "‹", 30f, Ui.NAVY, true)
            .apply { setPadding(dp(12f), 0, dp(8f), dp(4f)); setOnClickListener { finish() } }
        titleV = Ui.text(this, "", 17f, Ui.INK, true).apply { maxLines = 1 }
        statusV = Ui.text(this, "", 13f, Ui.MUTED).apply { setPadding(dp(10f), 0, dp(10f), 0) }
        led = OcrLed(this).apply { setOnClickListener { OcrLed.dialog(this@ViewerActivity, this) } }
        // Hidden until liveChanged sees a live code; a tap opens the QR dialog again.
        liveV = topText("") { showLive() }.apply { setTextColor(0xFFD6262B.toInt()); visibility = View.GONE }
        // Its visibility is driven by Rec.onChange, and a tap stops the recording.
        recV = topText("● Aufnahme") { Rec.stop() }.apply { setTextColor(0xFFD6262B.toInt()); visibility = View.GONE }
        starV = Ui.text(this, "☆", 24f, Ui.NAVY, true).apply {
            setPadding(dp(8f), 0, dp(8f), 0); contentDescription = "Seite merken"; setOnClickListener { toggleMark() } }
        undoV = bar.iconBtn("↶") { doc.undo() }
        redoV = bar.iconBtn("↷") { doc.redo() }

        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(4f), dp(4f), dp(8f), dp(2f))
            addView(back); addView(titleV, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(liveV); addView(recV); addView(statusV); addView(led); addView(starV)
            // Toggles the thumbnail strip between shown and gone.
            addView(topText("Seiten") { thumbs.visibility = if (thumbs.visibility == View.VISIBLE) View.GONE else View.VISIBLE })
            addView(undoV); addView(redoV)
            addView(topText("Werkzeuge") { Acro.menu(this@ViewerActivity) })
            addView(Ui.text(this@ViewerActivity, "⋯", 24f, Ui.NAVY, true).apply {
                setPadding(dp(8f), 0, dp(8f), 0); setOnClickListener { menu(it) } })
        }
        tabRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(6f), dp(2f), dp(6f), dp(4f)) }
        tabScroll = HorizontalScrollView(this).apply { setBackgroundColor(Color.WHITE); addView(tabRow) }

        thumbs = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ViewerActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = thumbAdapter; setBackgroundColor(Ui.BG); visibility = View.GONE
        }
        ItemTouchHelper(DragHelperCallback(this)).attachToRecyclerView(thumbs)

        modeTextV = Ui.text(this, "", 14f, Ui.INK).apply { setPadding(dp(6f), 0, dp(10f), 0) }
        // showMode clears and refills this bar, always putting modeTextV first.
        modeBar = floatingBar().apply { addView(modeTextV) }
        selBar = floatingBar()
        searchInfo = Ui.text(this, "", 13f, Ui.MUTED).apply { setPadding(dp(6f), 0, dp(6f), 0) }
        val query = EditText(this).apply {
            hint = "Im Dokument suchen"; setSingleLine(true); imeOptions = EditorInfo.IME_ACTION_SEARCH
            // Returning true consumes the IME search action, so the keyboard does not run its
            // default handling.
            setOnEditorActionListener { v, _, _ -> search(v.text.toString()); true }
        }
        searchBar = floatingBar().apply {
            addView(query, Ui.lp(dp(220f), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(bar.chip("Suchen", false) { search(query.text.toString()) })
            addView(searchInfo)
            addView(bar.chip("‹", false) { stepHit(-1) }); addView(bar.chip("›", false) { stepHit(1) })
            // Clears the highlighted hits in the view as well as hiding the bar; searchHits is
            // kept until the next search.
            addView(bar.chip("✕", false) { doc.hits = emptyList(); doc.hitIdx = -1; visibility = View.GONE })
        }

        ink = InkOverlay(this)
        // ink is added to the frame after doc, so it is drawn on top of the page.
        doc.overlay = ink
        val canvasHost = FrameLayout(this).apply {
            addView(doc); addView(ink)
            // The three floating bars are added after doc and ink, so they draw above both;
            // modeBar and searchBar share the same top-centre spot.
            addView(modeBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(10f) })
            addView(searchBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(10f) })
            addView(selBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(18f) })
        }
        val dock = DockHost(this)
        dock.center.addView(canvasHost)
        // In the vertical stack the dock has weight 1 and takes all height left over by the top
        // bar, tabs, 1 dp divider and the 150 dp thumbnail strip.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(top); addView(tabScroll)
            addView(View(this@ViewerActivity).apply { setBackgroundColor(Ui.LINE) }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1f)))
            addView(dock.root, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(thumbs, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(150f)))
        })
        bar.attach(dock)

        // Dims undo and redo to 0.3 alpha when unavailable and nudges Live to resend. open() also
        // calls this directly to set the state for a newly opened document.
        doc.onInkChanged = {
            undoV.alpha = if (doc.canUndo) 1f else 0.3f
            redoV.alpha = if (doc.canRedo) 1f else 0.3f
            Live.soon()
        }
        // Marks are stored per page, so the star must be refreshed on every page change.
        doc.onPage = { updateStar(); Live.soon() }
        doc.onSelChanged = { n -> showSelBar(n) }
        doc.onTextRequest = { pg, x, y, ex ->
            TextEditor.show(this, ex, doc.ttSize, doc.ttColor) { st -> doc.commitText(pg, x, y, st, ex) } }
        // A link carries a target path and a page; followLink decides whether to jump, open a PDF
        // or open a notebook.
        doc.onLink = { ln -> followLink(ln.optString("path"), ln.optInt("pg")) }
        // Solange der Laser live gezeigt wird, zeitnah senden; die Berührung geht weiter an die Ansicht.
        doc.setOnTouchListener { _, _ -> if (doc.laserOn) Live.soon(fast = true); false }
        Ocr.onChange = { led.update() }
        // These callbacks post to the UI thread, so they may be invoked from any thread.
        Rec.onChange = { runOnUiThread { recV.visibility = if (Rec.active) View.VISIBLE else View.GONE } }
        Live.onChange = { runOnUiThread { liveChanged() } }

        // A missing page extra gives -1, which open() turns into page 0.
        open(p, intent.getIntExtra("page", -1))
    }

    private fun topText(s: String, click: () -> Unit) = Ui.text(this, s, 15f, Ui.INK, true).apply {
        setPadding(dp(10f), dp(6f), dp(10f), dp(6f)); setOnClickListener { click() } }

    private fun floatingBar() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE
        background = Ui.rounded(Color.WHITE, dp(14f).toFloat(), Ui.LINE, dp(1f))
        elevation = dp(6f).toFloat(); setPadding(dp(10f), dp(4f), dp(6f), dp(4f))
    }

    // ─────────────────────────────────────────────── Öffnen, Reiter

    /** Zeigt [p] ab Seite [page] (-1: von vorn) und nimmt es in die Reiter auf. */
    private fun open(p: String, page: Int) {
        // When there is no local copy, the LibFile is taken from the cached library or built with
        // zero sizes, then downloaded. On success open() runs again and takes the local branch; on
        // failure the activity finishes only if no document was shown yet.
        if (!Store.hasLocal(p)) {
            val f = Store.cachedLibrary()?.let { Store.files(it) }?.firstOrNull { it.path == p }
                ?: LibFile(p, p.substringBeforeLast('/', ""), p.substringAfterLast('/'), 0, 0)
            lifecycleScope.launch { if (Tools.ensureLocal(this@ViewerActivity, f)) open(p, page) else if (path.isEmpty()) finish() }
            return
        }
        // Ends any tool mode of the previous document before path changes.
        endMode()
        path = p; folder = p.substringBeforeLast('/', "")
        Tabs.add(p)
        titleV.text = p.substringAfterLast('/').removeSuffix(".pdf")
        statusV.text = ""
        // Search hits belong to the previous document's pages.
        doc.hits = emptyList(); doc.hitIdx = -1; searchBar.visibility = View.GONE
        doc.open(p, page.coerceAtLeast(0))
        // Bumps the thumbnail generation so renders still running for the old file are discarded.
        thumbAdapter.reset()
        renderTabs(); updateStar(); doc.onInkChanged()
        lifecycleScope.launch { openDocStatus(p, this@ViewerActivity) }
        Ocr.auto(this)
    }

    private fun renderTabs() {
        tabRow.removeAllViews()
        val tabs = Tabs.list()
        // The tab row is shown only when two or more documents are open.
        tabScroll.visibility = if (tabs.size > 1) View.VISIBLE else View.GONE
        for (t in tabs) {
            val on = t == path
            tabRow.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = Ui.rounded(if (on) 0xFFDCE3F5.toInt() else Ui.BG, dp(9f).toFloat())
                setPadding(dp(10f), dp(4f), dp(4f), dp(4f))
                addView(Ui.text(this@ViewerActivity, t.substringAfterLast('/').removeSuffix(".pdf"), 13f,
                    if (on) Ui.NAVY else Ui.INK, on).apply { maxLines = 1; maxWidth = dp(180f) })
                addView(Ui.text(this@ViewerActivity, "×", 16f, Ui.MUTED).apply {
                    setPadding(dp(8f), 0, dp(6f), 0); contentDescription = "Reiter schließen"; setOnClickListener { closeTab(t) } })
                setOnClickListener { switchTo(t) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(6f) })
        }
    }

    /**
     * old is captured before open() overwrites path, so the burn runs for the document being left.
     */
    private fun switchTo(t: String) {
        if (t == path) return
        val old = path
        // Die Notizen des verlassenen Dokuments werden im Hintergrund eingebrannt.
        Store.scope.launch { switchToBurn(old) }
        open(t, -1)
    }

    private fun closeTab(t: String) {
        // Tabs.remove returns the remaining tabs. Closing an inactive tab only redraws the row;
        // closing the active one burns it and opens the last remaining tab.
        val rest = Tabs.remove(t)
        if (t != path) { renderTabs(); return }
        // Ohne weiteren Reiter schließt der Anzeiger; onDestroy brennt dann ein.
        if (rest.isEmpty()) { finish(); return }
        Store.scope.launch { renderTabsBurn(t) }
        open(rest.last(), -1)
    }

    /** Verknüpfung folgen: gleiche PDF springt, andere PDF öffnet hier, Notizseiten im Notizbuch. */
    private fun followLink(target: String, pg: Int) {
        // Same-file links only scroll. Non-PDF targets go to the notebook. Any other PDF replaces
        // the current one like a tab switch, but opens at the link's page.
        if (target.isEmpty()) return
        if (target == path) { doc.goTo(pg); return }
        if (!target.lowercase().endsWith(".pdf")) { Notebook.openLink(this, target, pg); return }
        val old = path
        Store.scope.launch { followLinkBurn(old) }
        open(target, pg)
    }

    /**
     * Reopening the current path burns nothing and restarts it at page 0.
     */
    override fun openPath(path: String) {
        if (path != this.path) { val old = this.path; Store.scope.launch { switchToBurn(old) } }
        open(path, -1)
    }

    // ─────────────────────────────────────────────── ToolHost

    override fun reload() {
        // Keeps the current page, but drops search hits because a page operation may have
        // renumbered pages. It also resets thumbnails so they are rendered from the changed file.
        val pg = doc.currentPage()
        doc.hits = emptyList(); doc.hitIdx = -1
        doc.open(path, pg)
        thumbAdapter.reset()
        updateStar()
    }

    /**
     * Rebuilds the bar each time: the text first, then one chip per button in list order.
     */
    override fun showMode(text: String, buttons: List<Pair<String, () -> Unit>>) {
        modeBar.removeAllViews(); modeTextV.text = text
        modeBar.addView(modeTextV)
        buttons.forEach { (l, f) -> modeBar.addView(bar.chip(l, false) { f() }) }
        modeBar.visibility = View.VISIBLE
    }

    override fun modeText(t: String) { modeTextV.text = t }

    override fun endMode() {
        modeBar.visibility = View.GONE
        // Clears any pending pick in the view, so a tool waiting for a tap stops receiving it.
        doc.pick = null
    }

    /**
     * Opens the strip scrolled to the page currently shown.
     */
    override fun showThumbs() { thumbs.visibility = View.VISIBLE; thumbs.scrollToPosition(doc.currentPage()) }

    /**
     * Holds a single pending callback; a second pickImage before the result arrives replaces the
     * first.
     */
    private var imageCb: ((Bitmap?) -> Unit)? = null
    private val galleryPick = registerForActivityResult(ActivityResultContracts.GetContent()) { u ->
        val cb = imageCb; imageCb = null
        cb?.invoke(u?.let { loadBitmap(it) })
    }
    override fun pickImage(cb: (Bitmap?) -> Unit) {
        imageCb = cb
        // If no app can handle the request, the callback is dropped and never invoked.
        try { galleryPick.launch("image/*") } catch (_: Exception) { imageCb = null; Ui.toast(this, "Keine Bildauswahl verfügbar.") }
    }

    private var filesCb: ((List<Uri>) -> Unit)? = null
    /**
     * Unlike the image pick, the callback is cleared after invoking it.
     */
    private val filesPick = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        filesCb?.invoke(uris); filesCb = null }
    override fun pickFiles(types: Array<String>, cb: (List<Uri>) -> Unit) {
        filesCb = cb
        try { filesPick.launch(types) } catch (_: Exception) { filesCb = null; Ui.toast(this, "Keine Dateiauswahl verfügbar.") }
    }

    private var photoUri: Uri? = null
    /** The camera app may outlast this activity; its photo's URI is kept for the recreated one. */
    override fun onSaveInstanceState(o: Bundle) { super.onSaveInstanceState(o); o.putParcelable("photoUri", photoUri) }
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = photoUri
        // The photo is read back from the file the camera app wrote to photoUri, and only if it
        // reported success.
        if (ok && u != null) loadBitmap(u)?.let { Tools.addImage(this, doc, it) }
    }

    /** Foto oder Bild aus der Galerie mittig auf die Seite. */
    private fun photo() {
        Tools.photoChoice(this, {
            // Always the same file name, so each new photo overwrites the previous one in the
            // cache.
            val f = File(File(cacheDir, "photos").apply { mkdirs() }, "foto.jpg")
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws.
            photoUri = FileProvider.getUriForFile(this, "de.sydaro.pdfstift.files", f)
            try { takePhoto.launch(photoUri!!) } catch (_: Exception) { Ui.toast(this, "Keine Kamera-App gefunden.") }
        }, { pickImage { bmp -> if (bmp != null) Tools.addImage(this, doc, bmp) } })
    }

    /**
     * Decodes in two passes: bounds only, then with a power-of-two sample size that keeps the
     * longer side at most 3000 px. For example, 8000×6000 gives sample 1→2→4, decoding about
     * 2000×1500.
     */
    private fun loadBitmap(u: Uri): Bitmap? = try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, o) }
        var sample = 1; while (maxOf(o.outWidth, o.outHeight) / sample > 3000) sample *= 2
        contentResolver.openInputStream(u)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (_: Exception) { Ui.toast(this, "Bild konnte nicht gelesen werden."); null }

    // ─────────────────────────────────────────────── Seiten

    /** Seitenoperation (verschieben, drehen, löschen, herausziehen) über PageOps, danach neu laden. */
    fun pageOp(op: PageOps.Op, msg: String) {
        // Captures the path, so the operation targets this file even if the user switches tabs
        // meanwhile. Of the ops sent here, only rotate calls the size lambda, and that reloads the
        // PDF to read the displayed size of that one page.
        val p = path
        val pr = Ui.Progress(this, "Wird geändert …")
        lifecycleScope.launch {
            val err = PageOps.page(p, op) { i ->
                PDDocument.load(Store.pdfFile(p), MemoryUsageSetting.setupTempFileOnly()).use { Acro.dispSize(it.getPage(i)) } }
            pr.close()
            // On failure the strip is rebound so it again matches the unchanged file.
            if (err != null) { Ui.alert(this@ViewerActivity, "Nicht geändert", err); thumbAdapter.notifyDataSetChanged(); return@launch }
            Ui.toast(this@ViewerActivity, msg)
            // Extracting leaves the open file untouched, and a reload is pointless if another
            // document is now shown.
            if (p == path && op.kind != "extract") reload()
        }
    }

    /**
     * i is zero-based and shown one-based. Op("delete", i) defaults b to i, so exactly one page is
     * removed; rotate passes 90 degrees clockwise.
     */
    private fun pageMenu(i: Int) {
        val items = listOf(
            "Nach rechts drehen" to { pageOp(PageOps.Op("rotate", i, 90), "Seite ${i + 1} gedreht.") },
            "Als neue PDF herausziehen" to { pageOp(PageOps.Op("extract", i), "Seite ${i + 1} liegt als neue PDF im selben Ordner.") },
            "Löschen" to { Ui.alert(this, "Seite ${i + 1} löschen?", "Die Seite wird aus der PDF entfernt.", "Löschen", "Abbrechen") {
                pageOp(PageOps.Op("delete", i), "Seite ${i + 1} gelöscht.") } })
        AlertDialog.Builder(this).setTitle("Seite ${i + 1}")
            .setItems(items.map { it.first }.toTypedArray()) { _, k -> items[k].second() }.show()
    }

    /** Seitenleiste: Vorschaubilder werden nacheinander im Hintergrund gerendert. */
    inner class ThumbAdapter : RecyclerView.Adapter<ThumbHolder>() {
        /**
         * Only touched on the main thread: the launch in onBindViewHolder resumes there after
         * withContext.
         */
        private val cache = HashMap<Int, Bitmap>()
        // src gehört zum Stand srcGen und wird nur im Vorschau-Faden angefasst.
        private var src: PdfSource? = null
        /**
         * srcGen records which generation src was opened for; gen is volatile because the worker
         * thread reads it.
         */
        private var srcGen = -1
        @Volatile private var gen = 0

        fun reset() {
            val g = ++gen; cache.clear()
            // The close runs on thumbWorker, so it cannot overlap a render that is using src on
            // the same single thread.
            Store.scope.launch(thumbWorker) { if (srcGen != g) { src?.close(); src = null } }
            notifyDataSetChanged()
        }

        override fun getItemCount() = doc.pageCount

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): ThumbHolder {
            val box = LinearLayout(this@ViewerActivity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(6f), dp(6f), dp(6f), dp(4f))
                addView(ImageView(this@ViewerActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.WHITE) },
                    LinearLayout.LayoutParams(dp(84f), dp(110f)))
                addView(Ui.row(this@ViewerActivity,
                    Ui.text(this@ViewerActivity, "", 12f, Ui.MUTED),
                    Ui.text(this@ViewerActivity, "⋯", 16f, Ui.NAVY, true).apply { setPadding(dp(10f), 0, dp(4f), 0) }))
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            return ThumbHolder(box)
        }

        override fun onBindViewHolder(h: ThumbHolder, pos: Int) {
            val box = h.itemView as LinearLayout
            val img = box.getChildAt(0) as ImageView
            val row = box.getChildAt(1) as LinearLayout
            (row.getChildAt(0) as TextView).text = "${pos + 1}"
            // The position is read at click time, because a recycled holder may now show another
            // page; NO_POSITION (-1) is ignored.
            row.getChildAt(1).setOnClickListener { h.bindingAdapterPosition.takeIf { it >= 0 }?.let { pageMenu(it) } }
            box.setOnClickListener { h.bindingAdapterPosition.takeIf { it >= 0 }?.let { doc.goTo(it) } }
            box.alpha = if (pos == doc.currentPage()) 1f else 0.85f
            // The tag lets a finished render check that this ImageView still shows the same page.
            img.tag = pos
            val c = cache[pos]
            img.setImageBitmap(c)
            if (c != null) return
            // The generation and path are captured so a render started before a reset or document
            // change is thrown away.
            val g = gen; val p = path
            lifecycleScope.launch {
                val bmp = withContext(thumbWorker) {
                    // Skips work queued before a reset happened.
                    if (g != gen) return@withContext null
                    try {
                        // One PdfSource is opened per generation and reused for every thumbnail of
                        // that generation.
                        if (srcGen != g || src == null) { src?.close(); src = PdfSource(this@ViewerActivity, Store.pdfFile(p)); srcGen = g }
                        val s = src!!
                        // Positions beyond the file's own page count render nothing; the adapter's
                        // count comes from doc, not from this source.
                        if (pos < s.pageCount) Acro.render(this@ViewerActivity, s, pos, dp(110f)).first else null
                    } catch (_: Exception) { null }
                } ?: return@launch
                if (g != gen) return@launch
                cache[pos] = bmp
                // Cached in any case, but shown only if the view was not recycled for another page
                // meanwhile.
                if (img.tag == pos) img.setImageBitmap(bmp)
            }
        }
    }

    // ─────────────────────────────────────────────── Suche, Merkliste, Auswahl

    private var searchHits: List<DocView.Hit> = emptyList()

    /**
     * Searches every page on the IO dispatcher and sorts the hits with PageHitComparator. Results
     * are dropped if the document changed meanwhile. The first hit shown is the first on or after
     * the current page, otherwise the first overall: hits on pages 2, 5 and 9 with page 6 open
     * start at the page-9 hit.
     */
    private fun search(q: String) {
        if (q.isBlank()) return
        val p = path; val n = doc.pageCount
        searchInfo.text = "sucht …"
        lifecycleScope.launch {
            val hits = withContext(Dispatchers.IO) {
                val pt = PageText(Store.pdfFile(p))
                try { (0 until n).flatMap { i -> pt.find(i, q).map { DocView.Hit(i, it) } } } finally { pt.close() }
            }.sortedWith(PageHitComparator())
            if (p != path) return@launch
            searchHits = hits; doc.hits = hits
            if (hits.isEmpty()) { doc.hitIdx = -1; searchInfo.text = "keine Treffer"; return@launch }
            val cur = doc.currentPage()
            showHit(hits.indexOfFirst { it.page >= cur }.takeIf { it >= 0 } ?: 0)
        }
    }

    private fun stepHit(d: Int) {
        if (searchHits.isEmpty()) return
        // Wraps both ways: with 3 hits, stepping back from index 0 gives (-1 % 3 + 3) % 3 = 2.
        showHit(((doc.hitIdx + d) % searchHits.size + searchHits.size) % searchHits.size)
    }

    private fun showHit(i: Int) {
        doc.hitIdx = i; doc.goTo(searchHits[i].page)
        searchInfo.text = "${i + 1} von ${searchHits.size}"
    }

    private fun updateStar() {
        starV.text = if (path.isNotEmpty() && Meta.isMarked(path, doc.currentPage())) "★" else "☆"
    }

    private fun toggleMark() {
        val p = path; val pg = doc.currentPage()
        // The new state is computed before the coroutine runs, so the toast reflects the page that
        // was open at the tap.
        val on = !Meta.isMarked(p, pg)
        val title = "${p.substringAfterLast('/').removeSuffix(".pdf")} · S. ${pg + 1}"
        lifecycleScope.launch {
            val err = Meta.setMark(p, pg, title, on)
            if (err != null) Ui.toast(this@ViewerActivity, err)
            else Ui.toast(this@ViewerActivity, if (on) "Seite ${pg + 1} ist in der Merkliste." else "Von der Merkliste genommen.")
            updateStar()
        }
    }

    private fun showSelBar(n: Int) {
        selBar.removeAllViews()
        // A selection of zero hides the bar; otherwise it is rebuilt with the count, delete, the
        // first five palette colours and a close chip.
        if (n == 0) { selBar.visibility = View.GONE; return }
        selBar.visibility = View.VISIBLE
        selBar.addView(Ui.text(this, "$n ausgewählt", 14f, Ui.MUTED).apply { setPadding(dp(6f), 0, dp(10f), 0) })
        selBar.addView(bar.chip("Löschen", false) { doc.deleteSelection() })
        bar.PALETTE.take(5).forEach { c -> selBar.addView(bar.swatch(c, false) { doc.recolorSelection(c) }) }
        selBar.addView(bar.chip("✕", false) { doc.clearSel() })
    }

    // ─────────────────────────────────────────────── Menü

    private fun menu(anchor: View) {
        val pop = PopupMenu(this, anchor)
        // Labels for live sharing, laser and recording reflect the state when the menu opens. The
        // undo entry appears only while PageOps holds an undo for this path.
        val actions = mutableListOf<Pair<String, () -> Unit>>().apply {
            add("Suchen …" to { searchBar.visibility = View.VISIBLE; searchBar.getChildAt(0).requestFocus() })
            add("Bild einfügen …" to { photo() })
            add("Verknüpfung einfügen …" to { Tools.insertLink(this@ViewerActivity, doc) })
            add("Wer verweist hierher?" to { Tools.backlinks(this@ViewerActivity, path) { p, pg -> runOnUiThread { followLink(p, pg) } } })
            add("Schlagwörter …" to { Tools.editTags(this@ViewerActivity, path) })
            add("PDF anhängen …" to { appendPdf() })
            add("Seiten als neue PDF …" to { extractPages() })
            add("Seiten ins Notizbuch …" to { toNotebook() })
            add("Teilen mit Notizen …" to { share() })
            add("Drucken …" to { print() })
            add((if (Live.code != null) "Live teilen beenden" else "Live teilen …") to { if (Live.code != null) Live.stop() else startLive() })
            add((if (doc.laserOn) "Laserpointer aus" else "Laserpointer") to { toggleLaser() })
            add((if (Rec.active) "Aufnahme beenden" else "Aufnahme starten") to { if (Rec.active) Rec.stop() else record() })
            PageOps.undoOf(path)?.let { u -> add("Rückgängig: ${u.label}" to { undoPdf() }) }
            add("Fehler melden …" to { Report.show(this@ViewerActivity, "PDF $path, Seite ${doc.currentPage() + 1}") })
        }
        // Each item's id is its index in actions, which the click listener uses to find the
        // action.
        actions.forEachIndexed { i, (t, _) -> pop.menu.add(0, i, i, t) }
        pop.setOnMenuItemClickListener { actions[it.itemId].second(); true }
        pop.show()
    }

    private fun stem() = path.substringAfterLast('/').removeSuffix(".pdf")

    /** Fragt Seiten ab ("3-7" oder "1,4,9") und gibt sie nullbasiert weiter. */
    private fun askPages(title: String, cb: (String, List<Int>) -> Unit) {
        val n = doc.pageCount
        Tools.ask(this, title, "z. B. 3-7 oder 1,4,9 (insgesamt $n Seiten)", "${doc.currentPage() + 1}", "Weiter") { spec ->
            val pages = Tools.parsePages(spec, n)
            if (pages.isEmpty()) Ui.toast(this, "Keine gültigen Seitenzahlen.") else cb(spec.trim(), pages)
        }
    }

    private fun appendPdf() {
        val p = path
        Tools.pickPdf(this, "Welche PDF hinten anhängen?") { f ->
            if (f.path == p) { Ui.toast(this, "Bitte eine andere PDF wählen."); return@pickPdf }
            lifecycleScope.launch { append(this@ViewerActivity, f, p) { if (p == path) reload() } }
        }
    }

    private fun extractPages() {
        val p = path
        askPages("Seiten als neue PDF") { spec, pages ->
            val stem = "${stem()} (S. $spec)"
            Tools.ask(this, "Name der neuen PDF", "Dateiname", stem, "Erstellen") { name ->
                val pr = Ui.Progress(this, "Neue PDF wird erstellt …")
                lifecycleScope.launch { extractAndUpload(this@ViewerActivity, p, name, {}, pr, pages, stem) }
            }
        }
    }

    private fun toNotebook() {
        askPages("Seiten ins Notizbuch") { _, pages ->
            lifecycleScope.launch {
                try { pickNotebookTarget(this@ViewerActivity, pages) }
                catch (_: Exception) { Ui.alert(this@ViewerActivity, "Nicht übernommen", "Das geht nur mit Internetverbindung.") }
            }
        }
    }

    private fun share() {
        val pr = Ui.Progress(this, "PDF mit Notizen wird vorbereitet …")
        val p = path
        lifecycleScope.launch { shareNote(p, this@ViewerActivity, p.substringAfterLast('/'), pr) }
    }

    private fun print() {
        val p = path; val name = stem()
        val pr = Ui.Progress(this, "Druck wird vorbereitet …")
        lifecycleScope.launch {
            // Pending notes are flushed first; a failed flush is ignored and export goes ahead
            // with the local state.
            try { Store.flush() } catch (_: Exception) {}
            val out = File(File(cacheDir, "print"), "$name.pdf")
            val ok = Burn.export(p, out)
            pr.close()
            if (!ok) { Ui.alert(this@ViewerActivity, "Nicht gedruckt", "Die PDF mit Notizen konnte nicht erstellt werden."); return@launch }
            Notebook.print(this@ViewerActivity, out, name)
        }
    }

    private fun startLive() {
        val p = path
        // The source reads path and page at each call, not the captured p, so viewers follow tab
        // and page changes; it yields null while no document is open.
        Live.source = {
            if (path.isEmpty()) null else {
                val pg = doc.currentPage()
                Live.Snap(path, pg, Store.doc(path).strokes.values.filter { it.optInt("p") == pg },
                    // The laser is drawn in screen pixels; the live page draws it in page points like the strokes.
                    doc.laser.snapshot().map { tr -> tr.map { (x, y, age) -> doc.toPage(pg, x, y).let { (px, py) -> floatArrayOf(px, py, age) } } })
            }
        }
        lifecycleScope.launch {
            try { Live.start(p) } catch (e: Exception) {
                // Server errors show their own message; any other failure is taken to mean no
                // connection.
                Ui.alert(this@ViewerActivity, "Live teilen", (e as? Api.ApiError)?.message ?: "Live teilen geht nur mit Internetverbindung.")
                return@launch
            }
            showLive()
        }
    }

    private fun liveChanged() {
        val c = Live.code
        liveV.visibility = if (c != null) View.VISIBLE else View.GONE
        // The viewer count text is refreshed even while the label is hidden.
        liveV.text = "● Live · ${Live.viewers}"
    }

    /** QR-Code und Adresse für die Zuschauer. */
    private fun showLive() {
        // Does nothing unless a live session is running.
        val c = Live.code ?: return
        val url = Live.url(c)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(ImageView(this@ViewerActivity).apply { setImageBitmap(Live.qr(url, dp(240f))) }, LinearLayout.LayoutParams(dp(240f), dp(240f)))
            addView(Ui.text(this@ViewerActivity, "Code: $c", 18f, Ui.NAVY, true).apply { gravity = Gravity.CENTER })
            addView(Ui.text(this@ViewerActivity, url, 13f, Ui.MUTED).apply { gravity = Gravity.CENTER; setTextIsSelectable(true) })
            addView(Ui.text(this@ViewerActivity, "Zuschauer: ${Live.viewers}", 13f, Ui.MUTED).apply { gravity = Gravity.CENTER })
        }
        AlertDialog.Builder(this).setTitle("Live teilen").setView(box)
            .setPositiveButton("OK", null).setNegativeButton("Beenden") { _, _ -> Live.stop() }.show()
    }

    private fun toggleLaser() {
        doc.laserOn = !doc.laserOn
        // Switching off also clears the remaining laser trails.
        if (!doc.laserOn) doc.laser.clear()
        Ui.toast(this, if (doc.laserOn) "Laserpointer an – zeigen statt schreiben." else "Laserpointer aus.")
    }

    private val micPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) startRec() else Ui.toast(this, "Ohne Mikrofon gibt es keine Aufnahme.")
    }

    private fun record() {
        // Recording starts directly when microphone permission is already granted; otherwise it
        // starts from the permission callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRec()
        else micPerm.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun startRec() {
        val err = Rec.start(this, path)
        Ui.toast(this, err ?: "Aufnahme läuft.")
    }

    private fun undoPdf() {
        val p = path
        val pr = Ui.Progress(this, "Wird zurückgenommen …")
        lifecycleScope.launch {
            // path is captured before the call, so only a document still on screen is reloaded
            // after the undo.
            val err = PageOps.undo(p)
            pr.close()
            if (err != null) Ui.alert(this@ViewerActivity, "Nicht rückgängig gemacht", err)
            else { Ui.toast(this@ViewerActivity, "Rückgängig gemacht."); if (p == path) reload() }
        }
    }

    // ─────────────────────────────────────────────── Lebenslauf

    override fun onResume() {
        super.onResume()
        // Reinstalled on every resume. "saving" and "offline" have their own texts, and every
        // other state shows as saved.
        Store.syncState = { s -> runOnUiThread {
            statusV.text = when (s) { "saving" -> "Speichert …"; "offline" -> "Offline – wird nachgeholt"; else -> "Gespeichert" } } }
        led.update(); updateStar()
    }

    /**
     * Asks Store to flush with a delay of 0 whenever the viewer leaves the foreground.
     */
    override fun onPause() { super.onPause(); Store.scheduleFlush(0) }

    override fun onDestroy() {
        super.onDestroy()
        // Nothing was opened, so there is nothing to stop, close or burn.
        if (path.isEmpty()) return
        val p = path
        if (Live.code != null) Live.stop()
        Live.source = null
        // A recording is stopped only if it belongs to the document shown here.
        if (Rec.active && Rec.path == p) Rec.stop()
        // thumbAdapter.reset closes the PdfSource on the worker thread; the final burn runs on
        // Store.scope because lifecycleScope is cancelled now.
        ink.release(); doc.close(); thumbAdapter.reset()
        Store.scope.launch { onDestroyBurn(p) }
    }

    companion object {
        /**
         * One daemon thread shared by all viewer instances, so thumbnail renders run one at a time
         * and src is only touched there.
         */
        private val thumbWorker = Executors.newSingleThreadExecutor { Thread(it, "thumbs").apply { isDaemon = true } }.asCoroutineDispatcher()
    }
}
