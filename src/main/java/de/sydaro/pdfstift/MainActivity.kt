/*
 * Runs the library screen, which shows one of three views chosen by `mode`: PDFs as a folder tree,
 * notebooks as a book › section › page outline, or presentations. Each view, and the search, tag
 * and bookmark filters, goes through render(), which rebuilds the flat `items` list and notifies
 * the inner Adapter; the Adapter shows that list as grid tiles or as rows. At start the cached
 * library is shown, and refresh() later replaces it; the swipe gesture, the login result, the menu
 * and openPath all call refresh(). PDFs shared from other apps go through handleIntent and
 * importShared, which upload the file, store a local copy and open it. Callbacks on shared
 * singletons are installed in onResume and reset in onDestroy.
 */
package de.sydaro.pdfstift

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import de.sydaro.pdfstift.nbCall as runNbCall

/**
 * Implements FileHost: `act` returns this activity, pickFiles passes picker results through
 * filesCb, openPath refreshes the list and opens the viewer, and `folder` is the current library
 * folder.
 */
class MainActivity : AppCompatActivity(), FileHost {
    override val act: AppCompatActivity get() = this
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires. The
     * callback hands the chosen URIs to filesCb once and then clears it, so a later picker result
     * never reaches an older caller.
     */
    private val filesPick = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> filesCb?.invoke(uris); filesCb = null }
    /**
     * Holds at most one pending callback. Calling pickFiles again before the picker returns
     * replaces the earlier callback.
     */
    private var filesCb: ((List<Uri>)->Unit)? = null
    /**
     * If launching the picker throws, for example because no app handles the request, only a toast
     * is shown and filesCb stays set.
     */
    override fun pickFiles(types: Array<String>, cb: (List<Uri>)->Unit) { filesCb = cb; try { filesPick.launch(types) } catch (e: Exception) { Ui.toast(this, "Keine Dateiauswahl verfügbar.") } }
    /**
     * refresh() only starts a coroutine, so the viewer opens before the reloaded list is rendered.
     */
    override fun openPath(path: String) { refresh(); startViewer(path) }
    /**
     * Folder path relative to the library root, with segments separated by '/'. The empty string
     * means the root. It is persisted under the "folder" preference by goUp and by folder taps.
     */
    override var folder = ""
    /**
     * Persisted as "libMode". render() switches "dk" back to "pdf" when Api.offline is set, but
     * does not persist that change.
     */
    private var mode = "pdf"            // pdf · nb · dk
    /**
     * Stays null when the activity is created in offline mode, because the presentation tab is
     * then never built. render() therefore uses a safe call on it.
     */
    private var tabDk: TextView? = null
    /**
     * Library JSON. It starts from Store.cachedLibrary() and is replaced by refresh() and
     * importShared. While it is null, the PDF view shows an empty list.
     */
    internal var lib: JSONObject? = null
    /**
     * Notebook tree: book objects with "name", optional "color" and "sections", and sections with
     * "pages". It is first read from boards.json in onCreate and later replaced by Notebook.books
     * in refresh().
     */
    internal var books: JSONArray? = null
    /**
     * Stays null until the first successful load. While it is null, renderDecks appends a loading
     * hint. A failed reload keeps the previous value.
     */
    private var decks: JSONArray? = null
    /**
     * Trimmed search text. An empty string means no search is active.
     */
    internal var query = ""
    internal val adapter = Adapter()
    /**
     * The only list the Adapter reads. It is always replaced as a whole and followed by
     * notifyDataSetChanged, never changed in place.
     */
    private var items: List<Item> = emptyList()
    /**
     * Full-text hits for the current query. Every keystroke clears them, and render() shows them
     * only when the query is non-empty and no tag filter is active.
     */
    internal var textHits: List<Item.Hit> = emptyList()
    private lateinit var list: RecyclerView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var titleV: TextView
    private lateinit var statusV: TextView
    private lateinit var backV: TextView
    private lateinit var updV: TextView
    private lateinit var tabPdf: TextView
    private lateinit var tabNb: TextView
    /**
     * Persisted as "grid". getItemViewType and the span lookup both depend on it.
     */
    private var grid = true
    /**
     * Tag filter. "" means no filter, "★" selects the bookmark list, and any other value is a tag
     * name.
     */
    private var tag = ""
    /**
     * The previous search is cancelled before each new one, so only the job for the latest query
     * keeps running.
     */
    private var searchJob: Job? = null
    private lateinit var tagRow: LinearLayout
    private lateinit var tagScroll: HorizontalScrollView

    /**
     * Order of steps: restore persisted state, build the views, show the cached library, handle
     * the launch intent, report an earlier crash, upload pending items, and finally check the
     * login in start(). The views must exist before render() runs, because render() touches
     * tabPdf, tagRow and titleV.
     */
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Shorthand used for every size in this method.
        val dp = { f: Float -> Ui.dp(this, f) }
        folder = Store.prefs().getString("folder", "") ?: ""
        mode = Store.prefs().getString("libMode", "pdf") ?: "pdf"
        grid = Store.prefs().getBoolean("grid", true)
        // Any error, whether a missing file or invalid JSON, leaves books null, and renderBooks
        // treats null as an empty tree.
        books = try { JSONArray(File(filesDir, "boards.json").readText()) } catch (e: Exception) { null }

        // Kopfleiste
        backV = Ui.text(this, "‹", 30f, Ui.NAVY, true).apply {
            setPadding(dp(14f), 0, dp(10f), dp(4f)); setOnClickListener { goUp() }
        }
        titleV = Ui.text(this, "Meine PDFs", 22f, Ui.INK, true)
        statusV = Ui.text(this, "", 13f, Ui.MUTED).apply { setPadding(dp(12f), 0, dp(12f), 0) }
        updV = Ui.text(this, "Aktualisieren", 15f, Color.WHITE, true).apply {
            background = Ui.rounded(Ui.NAVY, dp(10f).toFloat()); setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
            visibility = View.GONE; setOnClickListener { Updater.start(this@MainActivity) }
        }
        // Wrapped in runOnUiThread so the views are changed on the main thread, whichever thread
        // invokes the callback. The button is hidden again whenever Updater.hasUpdate turns false.
        Updater.onChange = {
            runOnUiThread {
                updV.visibility = if (Updater.hasUpdate) View.VISIBLE else View.GONE
                updV.text = "Update: ${Updater.latest?.optString("versionName") ?: ""}"
            }
        }
        // The label always shows the opposite symbol to the current layout. After a toggle the
        // adapter is notified, because the view types and spans change with `grid`.
        val viewToggle = Ui.text(this, if (grid) "☰" else "▦", 22f, Ui.NAVY, true).apply {
            setPadding(dp(12f), 0, dp(8f), 0)
            contentDescription = "Raster oder Liste"
            setOnClickListener { grid = !grid
                Store.prefs().edit().putBoolean("grid", grid).apply()
                text = if (grid) "☰" else "▦"; adapter.notifyDataSetChanged() }
        }
        val more = Ui.text(this, "⋮", 26f, Ui.NAVY, true).apply {
            setPadding(dp(14f), 0, dp(14f), 0); setOnClickListener { showMenu(it) }
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(8f), dp(10f), dp(8f), dp(10f))
            addView(backV); addView(titleV, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(statusV); addView(updV); addView(viewToggle); addView(more)
        }

        // Suche
        val search = EditText(this).apply {
            hint = "Suchen …"; textSize = 16f; isSingleLine = true
            background = Ui.rounded(Color.WHITE, dp(12f).toFloat(), Ui.LINE, dp(1f))
            setPadding(dp(14f), dp(10f), dp(14f), dp(10f))
            addTextChangedListener(object : TextWatcher {
                // textHits is cleared before render(), so hits from the previous query are never
                // shown with the new one. render() shows file-name matches at once, and
                // searchText() then starts the slower full-text search.
                override fun afterTextChanged(s: Editable?) {
                    query = s.toString().trim(); textHits = emptyList(); render(); searchText()
                }
                override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
                override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            })
        }

        // Ansichten und Cloud-Zugänge in einer Reihe
        tabPdf = tab("Meine PDFs") { setMode("pdf") }
        tabNb = tab("Notizbuch") { setMode("nb") }
        val tabs = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(4f), dp(4f), dp(4f), dp(4f))
            background = Ui.rounded(0xFFDDE2EC.toInt(), dp(12f).toFloat())
            addView(tabPdf); addView(tabNb)
            // The presentation tab exists only when the activity is created online, so a later
            // switch to offline still leaves it in place until the activity is recreated.
            if (!Api.offline) { tabDk = tab("Präsentationen") { setMode("dk") }; addView(tabDk!!) }
            // Both cloud tabs start CloudActivity and differ only in the "pv" extra. The result is
            // handled by cloudLauncher.
            addView(tab("Nextcloud") { cloudLauncher.launch(Intent(this@MainActivity, CloudActivity::class.java).putExtra("pv", "nc")) })
            addView(tab("OneDrive") { cloudLauncher.launch(Intent(this@MainActivity, CloudActivity::class.java).putExtra("pv", "od")) })
        }

        // Starts with 4 spans, and the layout listener below adjusts the count to the width.
        val lm = GridLayoutManager(this, 4)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Grid tiles (view type 1) take one span, and every other item takes the whole row, so
            // headings, rows and hits stay full width inside the grid.
            override fun getSpanSize(pos: Int) =
                if (adapter.getItemViewType(pos) == 1) 1 else lm.spanCount
        }
        list = RecyclerView(this).apply {
            layoutManager = lm; adapter = this@MainActivity.adapter
            setPadding(dp(10f), 0, dp(10f), dp(20f)); clipToPadding = false
            // Runs after each layout. Example: if dp(190f) gives 380 and the list is 1200 pixels
            // wide, n = 1200 / 380 = 3. The count is never below 2.
            addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val n = (v.width / dp(190f)).coerceAtLeast(2)
                // The notification is posted rather than called directly, so it runs after the
                // current layout pass instead of during it.
                if (lm.spanCount != n) { lm.spanCount = n; v.post { this@MainActivity.adapter.notifyDataSetChanged() } }
            }
        }
        // refresh() clears isRefreshing when its coroutine ends.
        swipe = SwipeRefreshLayout(this).apply { addView(list); setOnRefreshListener { refresh() } }

        // A vertical stack. The swipe container gets height 0 and weight 1, so it fills whatever
        // space remains below the bar, tabs, search field and tag row.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG)
            addView(bar)
            addView(tabs, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(dp(16f), dp(12f), dp(16f), 0) })
            addView(search, Ui.lp().apply { setMargins(dp(16f), dp(10f), dp(16f), dp(6f)) })
            tagRow = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(dp(12f), 0, dp(12f), dp(4f))
            }
            tagScroll = HorizontalScrollView(this@MainActivity).apply { isHorizontalScrollBarEnabled = false; addView(tagRow) }
            addView(tagScroll)
            addView(swipe, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Zuerst die zwischengespeicherte Bibliothek zeigen
        lib = Store.cachedLibrary(); render()
        // Handles the intent that launched the activity. onNewIntent handles later intents while
        // the activity is alive.
        handleIntent(intent)
        if (Crash.hadCrash())
            Ui.toast(this, "Die App wurde beim letzten Mal unerwartet beendet – ein Fehlerbericht geht an den Server, damit es behoben werden kann.", true)
        lifecycleScope.launch {
            // Runs only when the pending queue is non-empty. refresh() repeats the same check.
            if (Rec.pending().length() > 0) uploadPending()
        }
        // Must run after the views exist, because its failure path writes to statusV.
        start()
    }
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); handleIntent(i) }
    // „Teilen/Öffnen" aus anderen Apps: die PDF direkt in „Dokumente" ablegen
    private fun handleIntent(i: Intent?) {
        // ACTION_SEND carries the file in EXTRA_STREAM, and ACTION_VIEW carries it as the intent
        // data. Any other action, or a missing URI, returns without doing anything.
        val uri = when (i?.action) {
            Intent.ACTION_SEND -> @Suppress("DEPRECATION") i?.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            Intent.ACTION_VIEW -> i?.data
            else -> null
        } ?: return
        // Clearing the action means a later call with this same Intent object finds no action and
        // does not import the file a second time.
        i?.action = null
        importShared(uri)
    }
    private var pendingShare: Uri? = null
    /**
     * Example of the name fallback: a display name "Scan" becomes "Scan.pdf", while "Scan.PDF" is
     * kept because the check is case-insensitive. If the query fails or has no display name
     * column, the name stays "Dokument.pdf".
     */
    private fun importShared(uri: Uri) {
        var name = "Dokument.pdf"
        try { contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) name = c.getString(idx)
        } } catch (e: Exception) {}
        if (!name.lowercase().endsWith(".pdf")) name += ".pdf"
        val busy = Ui.Progress(this, "„$name“ kommt in den Ordner „Dokumente“ …")
        lifecycleScope.launch {
            try {
                val tmp = File(cacheDir, "eingang.pdf")
                // The copy runs on the IO dispatcher. The upload and the later steps continue in
                // lifecycleScope.
                withContext(Dispatchers.IO) { copyUriToFile(uri, tmp) }
                val r = Api.upload("Dokumente", name, tmp)
                // The first entry of "saved" is the stored path, and ifEmpty turns "" into null. A
                // missing or empty path throws an ApiError carrying the server's first error
                // message with code 422, so it ends in the alert branch.
                val saved = r.optJSONArray("saved")?.optString(0)?.ifEmpty { null }
                    ?: throw Api.ApiError(r.optJSONArray("errors")?.optString(0) ?: "Hochladen fehlgeschlagen", 422)
                // The uploaded temp file becomes the local copy at the stored path, replacing any
                // existing file, and the temp file is then deleted.
                val f = Store.pdfFile(saved); f.parentFile?.mkdirs(); tmp.copyTo(f, true); tmp.delete()
                lib = Api.get("list").also { Store.saveLibrary(it) }
                // The file is marked local with the server's mtime and size, so Store.isCurrent
                // can treat it as up to date and open() does not download it again.
                Store.files(lib!!).firstOrNull { it.path == saved }?.let { Store.markLocal(saved, it.mtime, it.size) }
                busy.close(); render(); startViewer(saved)
            } catch (e: Api.ApiError) {
                busy.close()
                // The URI is kept in pendingShare, so a successful login result runs importShared
                // again for the same file.
                if (e.code == 401) { pendingShare = uri; login.launch(Intent(this@MainActivity, LoginActivity::class.java)) }
                else Ui.alert(this@MainActivity, "Nicht übernommen", e.message ?: "")
            } catch (e: CancellationException) { throw e   // the screen is gone: no message
            } catch (e: Exception) { busy.close()
                Ui.alert(this@MainActivity, "Nicht übernommen", "Keine Verbindung zum Server. Bitte später noch einmal teilen.") }
        }
    }
    /**
     * On RESULT_OK the list is refreshed and any remembered share is imported once, with
     * pendingShare cleared first. Any other result, such as backing out of the login, closes this
     * activity.
     */
    internal val login = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) { refresh(); pendingShare?.let { u -> pendingShare = null; importShared(u) } } else finish()
    }
    /**
     * CloudActivity may return an "open" extra. Only when that extra is present is it passed on to
     * cloudLaunch.
     */
    private val cloudLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val opened = r.data?.getStringExtra("open")
        if (opened != null) lifecycleScope.launch { cloudLaunch(opened) }
    }

    /**
     * Without a configured server the login opens straight away. Otherwise "me" decides between
     * refresh() with an update check and the login screen. Any exception, network errors included,
     * only sets the status to "Offline" and leaves the cached library visible.
     */
    private fun start() {
        lifecycleScope.launch {
            try {
                if (!Api.configured) { login.launch(Intent(this@MainActivity, LoginActivity::class.java)); return@launch }
                if (Api.get("me").optBoolean("loggedIn")) { refresh(); Updater.check(this@MainActivity, true) }
                else login.launch(Intent(this@MainActivity, LoginActivity::class.java))
            } catch (e: Exception) { statusV.text = "Offline" }
        }
    }

    private fun refresh() {
        // Cleared at the end of the coroutine in every path except recreate().
        swipe.isRefreshing = true
        lifecycleScope.launch {
            try {
                // Notizen zuerst in die PDF schreiben
                if (PageOps.hasDirty()) PageOps.flushDirty()
                // The library is fetched only after dirty notes are flushed, so the list already
                // reflects the written PDFs. It is cached and passed to Store.prune.
                lib = Api.get("list"); Store.saveLibrary(lib!!); Store.prune(lib!!)
                Offline.start(this@MainActivity)   // neu aufgekommene PDFs nachladen
                Meta.refresh()                     // Merkliste und Schlagwörter mitziehen
                // These jobs run on Store.scope rather than lifecycleScope, so they are not bound
                // to this screen's lifecycle.
                if (Rec.pending().length() > 0) Store.scope.launch { uploadPending() }
                Store.scope.launch { loadSettings(); sendPendingCrash() }
                // When PrefSync.startup() returns true, the activity is recreated and the
                // coroutine returns early. Spinner reset and render() are skipped because the new
                // instance starts over.
                if (PrefSync.startup()) {
                    Ui.toast(this@MainActivity, "Deine Einstellungen sind wieder da.")
                    recreate(); return@launch
                }
                books = Notebook.books(this@MainActivity)
                // Skipped in offline mode. A failed "decks" call keeps the previous list instead
                // of clearing it.
                if (!Api.offline) decks =
                    try { Api.get("decks").optJSONArray("decks") } catch (e: Exception) { decks }
                statusV.text = ""
            }
            catch (e: Api.ApiError) {
                // A 401 opens the login, whose result calls refresh() again. Other API errors only
                // show a toast, and the old data stays in place.
                if (e.code == 401) login.launch(Intent(this@MainActivity, LoginActivity::class.java))
                else Ui.toast(this@MainActivity, e.message ?: "Fehler")
            }
            catch (e: Exception) { statusV.text = "Offline" }
            // Runs after both catch branches, so the spinner stops and the list is rebuilt with
            // whatever data is now available.
            swipe.isRefreshing = false; render()
        }
    }

    // Volltextsuche ab drei Zeichen, nur in „Meine PDFs"
    private fun searchText() {
        // The previous job is cancelled even when the new query is too short, so a shortened query
        // never receives late hits from an older one.
        searchJob?.cancel()
        // The query is captured here, so later keystrokes cannot change what this job searches
        // for.
        val q = query
        if (q.length < 3 || mode != "pdf") return
        // Calls the suspend overload that takes the query string, not this method.
        searchJob = lifecycleScope.launch { searchText(q) }
    }

    // Schlagwörter und Merkliste als Leiste über der Liste
    private fun renderTagBar() {
        // The bar is rebuilt from scratch on every render(), so chip counts and highlights follow
        // the current tag.
        tagRow.removeAllViews()
        if (mode != "pdf") { tagScroll.visibility = View.GONE; return }
        val tags = Meta.allTags(); val marks = Meta.marks().size
        // The row is hidden when there are neither tags nor bookmarks.
        tagScroll.visibility = if (tags.isEmpty() && marks == 0) View.GONE else View.VISIBLE
        // The chip for the current `tag` gets white bold text on a navy background. Tapping it
        // clears the filter, and tapping any other chip selects that chip.
        fun chip(text: String, key: String) = Ui.text(this, text, 14f,
            if (tag == key) Color.WHITE else Ui.INK, tag == key).apply {
            setPadding(Ui.dp(this@MainActivity, 12f), Ui.dp(this@MainActivity, 6f), Ui.dp(this@MainActivity, 12f), Ui.dp(this@MainActivity, 6f))
            // Inside apply, a bare `tag` would refer to the TextView's own tag property, so the
            // activity's filter is named explicitly here and in the click handler.
            background = Ui.rounded(if (this@MainActivity.tag == key) Ui.NAVY else Color.WHITE, Ui.dp(this@MainActivity, 16f).toFloat())
            setOnClickListener {
                this@MainActivity.tag = if (this@MainActivity.tag == key) "" else key
                render(); list.scrollToPosition(0)
            }
        }
        // The bookmark chip always comes first, with key "★" and the number of marks.
        tagRow.addView(chip("★ Merkliste $marks", "★"), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(Ui.dp(this@MainActivity, 4f), 0, Ui.dp(this@MainActivity, 4f), 0) })
        // Each entry destructures into a tag name and a count, and the chip uses the name as its
        // key.
        for ((t, n) in tags) tagRow.addView(chip("# $t $n", t), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(Ui.dp(this@MainActivity, 4f), 0, Ui.dp(this@MainActivity, 4f), 0) })
    }

    private fun tab(text: String, click: () -> Unit) =
        Ui.text(this, text, 15f, Ui.INK, true).apply {
            setPadding(Ui.dp(this@MainActivity, 16f), Ui.dp(this@MainActivity, 7f), Ui.dp(this@MainActivity, 16f), Ui.dp(this@MainActivity, 7f)); setOnClickListener { click() }
        }
    /**
     * Scrolling to the top keeps the new view from opening at the old scroll position.
     */
    private fun setMode(m: String) { mode = m; Store.prefs().edit().putString("libMode", m).apply(); render(); list.scrollToPosition(0) }

    // ---- Notizbücher wie OneNote: Notizbuch › Abschnitt › Seiten -----------
    private fun renderBooks() {
        // Builds the outline in display order. First comes the "+ new notebook" head with level
        // -1. Then each book gets a level-0 head whose tap adds a section, and each section a
        // level-1 head whose tap adds a page, followed by that section's pages. Head paths
        // ("@nb/<book>" and "@nb/<book>/<section>") enable long-press ordering.
        titleV.text = "Notizbuch"; backV.visibility = View.GONE
        val out = ArrayList<Item>(); val q = query.lowercase()
        out += Item.Head("", "#000000", -1, { newBook() }, "+ Neues Notizbuch")
        // This local `list` hides the RecyclerView field for the rest of the method.
        val list = books ?: JSONArray()
        for (i in 0 until list.length()) {
            val bk = list.getJSONObject(i); val bName = bk.getString("name")
            val bColor = bk.optString("color", "#1E2F6E")
            out += Item.Head(bName, bColor, 0, { newSection(bName) }, "+ Abschnitt", "@nb/$bName")
            // A book without a "sections" array still shows its own head.
            val secs = bk.optJSONArray("sections") ?: continue
            for (j in 0 until secs.length()) {
                val sc = secs.getJSONObject(j); val sName = sc.getString("name")
                val sBase = "@nb/$bName/$sName"
                out += Item.Head(sName, sc.optString("color", "#1E2F6E"), 1,
                    { newPage(bName, sName) }, "+ Seite", sBase)
                val pages = sc.optJSONArray("pages") ?: continue
                for (k in 0 until pages.length()) {
                    // A blank title shows as "Ohne Titel", and the search below also matches
                    // against that text.
                    val pg = pages.getJSONObject(k); val ptitle = pg.optString("title").ifBlank { "Ohne Titel" }
                    // The query filters pages only; book and section heads are always listed.
                    // Example: the query "mikro" keeps every page in a section named
                    // "Mikroökonomie", whatever the page titles are.
                    if (q.isNotEmpty() && !ptitle.lowercase().contains(q)
                        && !sName.lowercase().contains(q) && !bName.lowercase().contains(q)) continue
                    out += Item.Page(pg.getString("path"), ptitle, pg.optInt("level"), pg.optLong("mtime"))
                }
            }
        }
        items = out; adapter.notifyDataSetChanged()
    }
    // ---- Präsentationen (Folien gestalten, Skizze → Folie) -----------------
    private fun renderDecks() {
        // NewDeck is always the first row. The query filters deck titles.
        titleV.text = "Präsentationen"; backV.visibility = View.GONE
        val out = ArrayList<Item>(); val q = query.lowercase()
        out += Item.NewDeck
        val list = decks ?: JSONArray()
        for (i in 0 until list.length()) {
            val d = list.getJSONObject(i)
            val title = d.optString("title").ifBlank { "Präsentation" }
            // Vorlagen gehören nicht in die Liste
            if (d.optBoolean("tpl")) continue
            if (q.isNotEmpty() && !title.lowercase().contains(q)) continue
            out += Item.Deck(d.getString("path"), title, d.optInt("slides"), d.optLong("mtime"))
        }
        // Shown only while decks is still null, that is, before the first successful load.
        if (decks == null) out += Item.Head("Präsentationen werden geladen – nach unten ziehen zum Aktualisieren.", "#1E2F6E", 0, null, "")
        items = out; adapter.notifyDataSetChanged()
    }
    internal fun startDeck(path: String) =
        startActivity(Intent(this, DeckActivity::class.java).putExtra("path", path))
    private fun newDeck() {
        // The title may be empty, and it is passed to createDeck as it is.
        ask("Neue Präsentation", "Titel, z. B. Mikroökonomie – Woche 3") { t ->
            lifecycleScope.launch { createDeck(t) }
        }
    }

    // kleine Textabfrage
    private fun ask(title: String, hint: String, done: (String) -> Unit) {
        // done() receives the trimmed text, which may be empty. Callers substitute their own
        // defaults.
        val et = EditText(this).apply { this.hint = hint; isSingleLine = true }
        val box = LinearLayout(this).apply {
            setPadding(Ui.dp(this@MainActivity, 20f), Ui.dp(this@MainActivity, 8f), Ui.dp(this@MainActivity, 20f), 0); addView(et, Ui.lp())
        }
        AlertDialog.Builder(this).setTitle(title).setView(box)
            .setPositiveButton("Anlegen") { _, _ -> done(et.text.toString().trim()) }
            .setNegativeButton("Abbrechen", null).show()
        // The dialog is already shown at this point, so the field takes focus inside it.
        et.requestFocus()
    }
    /**
     * A blank name becomes "Notizbuch". The body is sent with quiet = false through nbCall.
     */
    private fun newBook() = ask("Neues Notizbuch", "Name, z. B. Vorlesungen") { n ->
        nbCall(JSONObject().put("kind", "nb").put("name", n.ifBlank { "Notizbuch" }), false) }
    /**
     * A blank name becomes "Neuer Abschnitt".
     */
    private fun newSection(nb: String) = ask("Neuer Abschnitt in „$nb“", "Name, z. B. Mikroökonomie") { n ->
        nbCall(JSONObject().put("kind", "sec").put("nb", nb).put("name", n.ifBlank { "Neuer Abschnitt" }), false) }
    private fun newPage(nb: String, sec: String) =
        Notebook.templateDialog(this, true) { kind, title ->
            val tpl = Notebook.TEMPLATES.first { it.first == kind }
            lifecycleScope.launch { createPage(title, nb, sec, tpl, kind) }
        }

    // ---- Reihenfolge von Notizbüchern und Abschnitten ändern ---------------
    private fun orderMenu(path: String, title: String) {
        // `path` is "@nb/<book>" for a book or "@nb/<book>/<section>" for a section. The sibling
        // list uses the same path form, so indexOf can find it.
        val list = books ?: return
        val rest = path.removePrefix("@nb/")
        // Nachbarn innerhalb der Geschwister bestimmen
        val order: MutableList<String>
        if (rest.contains('/')) {                      // ein Abschnitt – Geschwister in seinem Notizbuch
            val nb = (0 until list.length()).map { list.getJSONObject(it) }
                .firstOrNull { it.getString("name") == rest.substringBefore('/') } ?: return
            val secs = nb.optJSONArray("sections") ?: return
            // Section siblings are the sections of the book named before the first '/'. If that
            // book or its sections are missing, nothing is shown.
            order = (0 until secs.length()).map { "@nb/" + rest.substringBefore('/') + "/" +
                secs.getJSONObject(it).getString("name") }.toMutableList()
        } else order = (0 until list.length()).map { "@nb/" + list.getJSONObject(it).getString("name") }.toMutableList()
        AlertDialog.Builder(this).setTitle(title)
            .setItems(arrayOf("Nach oben", "Nach unten")) { _, which ->
                val i = order.indexOf(path); val j = if (which == 0) i - 1 else i + 1
                // A missing path, moving the first item up, or moving the last item down does
                // nothing.
                if (i < 0 || j < 0 || j >= order.size) return@setItems
                order[i] = order[j]; order[j] = path
                // The whole new order is handed to orderBooks.
                lifecycleScope.launch { orderBooks(order, this@MainActivity) }
            }.setNegativeButton("Abbrechen", null).show()
    }

    // Seite ordnen oder in einen anderen Abschnitt verschieben
    private fun pageMenu(path: String, title: String) {
        // The section path is everything before the page's last '/', and it is excluded as a move
        // target below.
        val curSec = path.substringBeforeLast('/')
        AlertDialog.Builder(this).setTitle(title)
            .setItems(arrayOf("Nach oben", "Nach unten", "In anderen Abschnitt verschieben …")) { _, which ->
                if (which < 2) {
                    // This local `books` hides the field inside the dialog callback. It is null
                    // when no tree has loaded yet.
                    val books = books ?: return@setItems
                    var order: MutableList<String>? = null
                    for (i in 0 until books.length()) {
                        val secs = books.getJSONObject(i).optJSONArray("sections") ?: continue
                        for (j in 0 until secs.length()) {
                            val pages = secs.getJSONObject(j).optJSONArray("pages") ?: continue
                            val all = (0 until pages.length()).map { pages.getJSONObject(it).getString("path") }
                            // The order is the page list of the section containing this path. If
                            // several sections contain it, the last one found wins.
                            if (path in all) order = all.toMutableList()
                        }
                    }
                    if (order == null) return@setItems
                    // `order` was chosen because it contains `path`, so i is never -1 here.
                    // Example: pages [P, Q] with "Nach unten" on P gives j = 1 and the order [Q,
                    // P].
                    val i = order.indexOf(path); val j = if (which == 0) i - 1 else i + 1
                    if (j < 0 || j >= order.size) return@setItems
                    order[i] = order[j]; order[j] = path
                    lifecycleScope.launch { pageMenuBooks(order, this@MainActivity) }
                } else {
                    val books = books ?: return@setItems
                    val targets = ArrayList<Pair<String, String>>()
                    for (i in 0 until books.length()) {
                        val nb = books.getJSONObject(i); val secs = nb.optJSONArray("sections") ?: continue
                        for (j in 0 until secs.length()) {
                            val sec = secs.getJSONObject(j)
                            // Each other section becomes a pair of its full path and a label such
                            // as "Book › Section".
                            val dest = "@nb/" + nb.getString("name") + "/" + sec.getString("name")
                            if (dest != curSec) targets += dest to dest.removePrefix("@nb/").replace("/", " › ")
                        }
                    }
                    // Only the current section exists, so there is nowhere to move the page.
                    if (targets.isEmpty()) { Ui.toast(this, "Es gibt keinen anderen Abschnitt."); return@setItems }
                    AlertDialog.Builder(this)
                        .setTitle("Verschieben nach …")
                        .setItems(targets.map { it.second }.toTypedArray()) { _, i ->
                            lifecycleScope.launch { movePage(path, targets, i, this@MainActivity) }
                        }.setNegativeButton("Abbrechen", null).show()
                }
            }.setNegativeButton("Abbrechen", null).show()
    }

    /**
     * The import alias runNbCall keeps this wrapper from calling itself. It only starts the
     * top-level call in lifecycleScope.
     */
    private fun nbCall(body: JSONObject, quiet: Boolean) {
        lifecycleScope.launch { runNbCall(body, quiet) }
    }
    internal fun startBoard(path: String, title: String) =
        startActivity(Intent(this, BoardActivity::class.java).putExtra("path", path).putExtra("title", title))

    /**
     * Highlights the active tab, rebuilds the tag bar and then renders the chosen view. Within the
     * PDF view the filters take priority in this order: bookmark list, tag, search, root folder,
     * subfolder. Each case replaces `items` and ends with one notification.
     */
    internal fun render() {
        val tabOn = Color.WHITE; val tabOff = Color.TRANSPARENT
        tabPdf.background = Ui.rounded(if (mode == "pdf") tabOn else tabOff, Ui.dp(this, 9f).toFloat())
        tabNb.background = Ui.rounded(if (mode == "nb") tabOn else tabOff, Ui.dp(this, 9f).toFloat())
        renderTagBar()
        tabDk?.background = Ui.rounded(if (mode == "dk") tabOn else tabOff, Ui.dp(this, 9f).toFloat())
        if (mode == "nb") { renderBooks(); return }
        if (mode == "dk") {
            // Offline mode has no decks, so the PDF view is rendered instead, without changing the
            // stored "libMode".
            if (Api.offline) mode = "pdf"   // Präsentationen gibt es im Offline-Modus nicht
            else { renderDecks(); return }
        }
        val all = lib
        // While searching, the title is "Suche". Otherwise it is "Meine PDFs" at the root or the
        // last folder segment, and the tag views below overwrite it.
        titleV.text = when {
            query.isNotEmpty() -> "Suche"; folder.isEmpty() -> "Meine PDFs"
            else -> folder.substringAfterLast('/')
        }
        // The back arrow appears only inside a subfolder with no active search, the same condition
        // onBackPressed uses.
        backV.visibility = if (folder.isNotEmpty() && query.isEmpty()) View.VISIBLE else View.GONE
        if (all == null) { items = emptyList(); adapter.notifyDataSetChanged(); return }
        val files = Store.files(all)
        items = when {
            // Merkliste – gemerkte Seiten quer über alle PDFs
            tag == "★" -> {
                titleV.text = "Merkliste"; backV.visibility = View.GONE
                val marks = Meta.marks()
                if (marks.isEmpty()) listOf(Item.Head("Noch nichts gemerkt – in einer PDF oben auf ☆ tippen.", "#1E2F6E", 0, null, ""))
                else marks.map { Item.Hit(it.path, it.page, it.title.ifBlank { "Seite ${it.page + 1}" }) }
            }
            // The tag view lists matching files from every folder and ignores the query.
            tag.isNotEmpty() -> {
                titleV.text = "# $tag"; backV.visibility = View.GONE
                files.filter { tag in Meta.tags(it.path) }.map { Item.File(it) }
            }
            query.isNotEmpty() -> {
                val q = query.lowercase()
                // Names are matched against the full path, so folder names also match. Example:
                // "uni" matches "Uni/Skript.pdf".
                val byName = files.filter { it.path.lowercase().contains(q) }
                // Treffer im Text: nur Dateien, die es noch gibt
                val inText = textHits.filter { h -> files.any { it.path == h.path } }
                byName.map { Item.File(it) } +
                    (if (inText.isEmpty()) emptyList()
                     else listOf(Item.Head("Im Text gefunden", "#1E2F6E", 0, null, "")) + inText)
            }
            folder.isEmpty() -> {
                // Up to 5 recent paths, in Tabs.recent() order, that still exist in the library.
                // The "Zuletzt geöffnet" and "Alle PDFs" headings appear only when at least one
                // such file exists.
                val recent = Tabs.recent().mapNotNull { p -> files.firstOrNull { it.path == p } }.take(5)
                // At the root only top-level folders are listed, and the root files follow because
                // `folder` is "" here.
                val folders = Store.folders(all).filter { '/' !in it }
                (if (recent.isEmpty()) emptyList() else
                    listOf(Item.Head("Zuletzt geöffnet", "#1E2F6E", 0, null, "")) + recent.map { Item.File(it) } +
                    listOf(Item.Head("Alle PDFs", "#1E2F6E", 0, null, ""))) +
                    folders.map { Item.Folder(it) } +
                    files.filter { it.folder == folder }.map { Item.File(it) }
            }
            else -> Store.folders(all).filter { (if ('/' in it) it.substringBeforeLast('/') else "") == folder }
                .map { Item.Folder(it) } +
                files.filter { it.folder == folder }.map { Item.File(it) }
        }
        adapter.notifyDataSetChanged()
    }

    // ---- Einträge ----------------------------------------------------------
    sealed class Item {
        class Folder(val path: String) : Item()
        class Deck(val path: String, val title: String, val slides: Int, val date: Long) : Item()
        object NewDeck : Item()
        class Page(val path: String, val title: String, val level: Int, val date: Long) : Item()
        class Head(val text: String, val color: String, val level: Int, val add: (() -> Unit)?, val addLabel: String, val path: String = "") : Item()
        class File(val f: LibFile) : Item()
        class Hit(val path: String, val page: Int, val snip: String) : Item()
    }
    /**
     * Removes the last path segment: "A/B" becomes "A", and "A" becomes "". The result is
     * persisted and rendered.
     */
    private fun goUp() { folder = if ('/' in folder) folder.substringBeforeLast('/') else ""
        Store.prefs().edit().putString("folder", folder).apply(); render() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back leaves the screen unless the PDF view is inside a subfolder with no search, in
        // which case it only moves up one folder.
        if (mode == "pdf" && folder.isNotEmpty() && query.isEmpty()) goUp() else super.onBackPressed()
    }

    // ---- Liste ------------------------------------------------------------
    internal inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        // Dateien und Ordner als Kacheln im Raster
        override fun getItemViewType(pos: Int) =
            if (grid && mode == "pdf" && (items[pos] is Item.File || items[pos] is Item.Folder)) 1 else 0
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val dp = { f: Float -> Ui.dp(this@MainActivity, f) }
            // The preview image and the placeholder icon fill the same frame. The check dot sits
            // in the top-right corner above them.
            if (t == 1) {               // Kachel: Vorschau groß, Name darunter
                val img = ImageView(this@MainActivity).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                val ico = Ui.text(this@MainActivity, "", 40f).apply { gravity = Gravity.CENTER }
                val dot = Ui.text(this@MainActivity, "✓", 12f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0xFF13804A.toInt())
                    }
                }
                val mid = FrameLayout(this@MainActivity).apply {
                    background = Ui.rounded(0xFFF4F6FA.toInt(), dp(10f).toFloat())
                    addView(img, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { setMargins(dp(10f), dp(10f), dp(10f), dp(10f)) })
                    addView(ico, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    addView(dot, FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.TOP or Gravity.END).apply { setMargins(0, dp(6f), dp(6f), 0) })
                }
                val name = Ui.text(this@MainActivity, "", 14f, Ui.INK, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
                val sub = Ui.text(this@MainActivity, "", 12f, Ui.MUTED).apply { maxLines = 1 }
                val card = LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = Ui.rounded(Color.WHITE, dp(14f).toFloat())
                    setPadding(dp(8f), dp(8f), dp(8f), dp(10f))
                    addView(mid, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(190f)))
                    addView(name, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8f) })
                    addView(sub)
                }
                card.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(6f), dp(6f), dp(6f), dp(6f)) }
                // The order img, ico, dot, name, sub must match the destructuring in bindCard.
                card.tag = arrayOf<View>(img, ico, dot, name, sub)
                return object : RecyclerView.ViewHolder(card) {}
            }
            val ico = Ui.text(this@MainActivity, "", 26f).apply { setPadding(0, 0, dp(14f), 0) }
            val title = Ui.text(this@MainActivity, "", 17f, Ui.INK, true)
            val meta = Ui.text(this@MainActivity, "", 13f, Ui.MUTED)
            val texts = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL; addView(title); addView(meta) }
            val row = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = Ui.rounded(Color.WHITE, dp(12f).toFloat())
                setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
                addView(ico); addView(texts, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(16f), dp(4f), dp(16f), dp(4f)) }
            // The order ico, title, meta must match the destructuring in onBindViewHolder.
            row.tag = arrayOf(ico, title, meta)
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            // Kacheln im Raster
            if (getItemViewType(pos) == 1) { bindCard(h, items[pos]); return }
            val (ico, title, meta) = @Suppress("UNCHECKED_CAST") (h.itemView.tag as Array<TextView>)
            // The background and title style are reset on every bind, because the plain-heading
            // branch removes the background and mutes the title.
            h.itemView.background = Ui.rounded(Color.WHITE, Ui.dp(this@MainActivity, 12f).toFloat())
            title.setTextColor(Ui.INK); title.textSize = 17f
            val item = items[pos]
            when (item) {
                is Item.Folder -> {
                    ico.setTextColor(Ui.INK)
                    (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = Ui.dp(this@MainActivity, 16f)
                    ico.text = "📁"; title.text = item.path.substringAfterLast('/')
                    meta.text = "Ordner"
                    // Opening a folder persists it, renders it and scrolls to the top.
                    h.itemView.setOnClickListener { folder = item.path; Store.prefs().edit().putString("folder", folder).apply(); render(); list.scrollToPosition(0) }
                    h.itemView.setOnLongClickListener(null)   // View wird wiederverwendet
                }
                is Item.Head -> {
                    if (item.path.isEmpty()) h.itemView.setOnLongClickListener(null)   // View wird wiederverwendet
                    if (item.add == null) {                        // reine Abschnittsüberschrift
                        ico.text = ""; title.text = item.text; meta.text = ""
                        title.setTextColor(Ui.MUTED); title.textSize = 14f
                        h.itemView.setOnClickListener(null); h.itemView.background = null
                        (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = Ui.dp(this@MainActivity, 8f)
                    } else if (item.level < 0) {                   // „+ Neues Notizbuch"
                        ico.text = "＋"; title.text = item.addLabel
                        meta.text = "Notizbücher wie in OneNote: Notizbuch › Abschnitt › Seiten"
                        h.itemView.setOnClickListener { item.add?.invoke() }
                    } else {                                       // Notizbuch oder Abschnitt
                        ico.text = if (item.level == 0) "📒" else "▍"
                        // parseColor throws on an invalid colour string. The exception is
                        // swallowed and the icon keeps whatever colour it had before.
                        try { ico.setTextColor(Color.parseColor(item.color)) } catch (_: Exception) {}
                        title.text = item.text
                        meta.text = "${item.addLabel} – hier antippen" + if (item.path.isNotEmpty()) " · lange drücken: ordnen" else ""
                        h.itemView.setOnClickListener { item.add?.invoke() }
                        // Only heads with a path, which are books and sections, open orderMenu on
                        // a long press.
                        h.itemView.let { v -> if (item.path.isNotEmpty()) v.setOnLongClickListener { orderMenu(item.path, item.text); true } else v.setOnLongClickListener(null) }
                    }
                    (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin =
                        Ui.dp(this@MainActivity, (maxOf(0, item.level) * 20f) + 16f)
                }
                is Item.NewDeck -> {               // immer erste Zeile der Präsentationen
                    h.itemView.setOnLongClickListener(null)   // View wird wiederverwendet
                    ico.text = "＋"; ico.setTextColor(Ui.INK)
                    title.text = "Neue Präsentation"
                    meta.text = "Folien gestalten – auch mit dem Stift skizzieren: „Skizze → Folie“"
                    (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = Ui.dp(this@MainActivity, 16f)
                    h.itemView.setOnClickListener { newDeck() }
                }
                is Item.Deck -> {
                    h.itemView.setOnLongClickListener(null)   // View wird wiederverwendet
                    ico.text = "🖥"; ico.setTextColor(Ui.INK)
                    title.text = item.title
                    // Uses the singular for exactly one slide. The date is converted from seconds
                    // and formatted in the German style.
                    meta.text = "${if (item.slides == 1) "1 Folie" else "${item.slides} Folien"} · " +
                        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(item.date * 1000))
                    (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = Ui.dp(this@MainActivity, 16f)
                    h.itemView.setOnClickListener { startDeck(item.path) }
                }
                is Item.Page -> {
                    ico.text = "🗒"; ico.setTextColor(Ui.INK)
                    title.text = item.title
                    meta.text = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(item.date * 1000))
                    (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = Ui.dp(this@MainActivity, item.level * 16f + 56f)
                    h.itemView.setOnClickListener { startBoard(item.path, item.title) }
                    // A long press opens pageMenu for moving the page up or down or into another
                    // section.
                    h.itemView.setOnLongClickListener { pageMenu(item.path, item.title); true }
                }
                is Item.Hit -> {                    // Suchtreffer: Stelle mit Markierung
                    h.itemView.setOnLongClickListener(null)
                    // In the bookmark list the icon is a gold star; for search hits it is a
                    // magnifier.
                    ico.text = if (tag == "★") "★" else "🔎"; ico.setTextColor(if (tag == "★") 0xFFE0A800.toInt() else Ui.INK)
                    title.text = item.path.substringAfterLast('/').removeSuffix(".pdf") + " · S. ${item.page + 1}"
                    val sp = SpannableStringBuilder(); var on = false; var markStart = 0
                    for (ch in item.snip) when (ch) {
                        '\u0001' -> { markStart = sp.length; on = true }
                        '\u0002' -> { if (on) sp.setSpan(StyleSpan(Typeface.BOLD), markStart, sp.length, 0); on = false }
                        else -> sp.append(ch)
                    }
                    meta.text = sp
                    (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = Ui.dp(this@MainActivity, 16f)
                    h.itemView.setOnClickListener {
                        // Notizbuchseiten öffnen sich im Board
                        if (item.path.startsWith("@nb/")) { startBoard(item.path, item.path.substringAfterLast('/')); return@setOnClickListener }
                        // Any other path is looked up in the current library. A path that is no
                        // longer there only shows a toast.
                        val f = lib?.let { l -> Store.files(l).firstOrNull { f -> f.path == item.path } }
                        // The hit's page is passed to open(), which stores it in openPage.
                        if (f != null) open(f, item.page) else Ui.toast(this@MainActivity, "Diese PDF gibt es nicht mehr.")
                    }
                }
                is Item.File -> {
                    val f = item.f
                    ico.setTextColor(Ui.INK)
                    (h.itemView.layoutParams as RecyclerView.LayoutParams).leftMargin = Ui.dp(this@MainActivity, 16f)
                    // Strips only an all-lowercase or all-uppercase ".pdf" suffix.
                    ico.text = "📄"; title.text = f.name.removeSuffix(".pdf").removeSuffix(".PDF")
                    val date = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date(f.mtime * 1000))
                    // Shows whether the local copy is current, older than the server's, or
                    // missing.
                    val avail = when {
                        Store.isCurrent(f) -> " · auf dem Tablet ✓"
                        Store.hasLocal(f.path) -> " · auf dem Tablet (ältere Fassung)"
                        else -> ""
                    }
                    val tags = Meta.tags(f.path)
                    // While searching, results come from every folder, so the folder is shown in
                    // front of the size.
                    val inFolder = if (query.isNotEmpty() && f.folder.isNotEmpty()) f.folder + " · " else ""
                    val tagPart = if (tags.isEmpty()) "" else " · " + tags.joinToString(" ") { "#$it" }
                    meta.text = inFolder + Ui.mb(f.size) + " · $date$avail$tagPart"
                    h.itemView.setOnClickListener { open(f) }
                    // A long press edits tags, and the callback re-renders on the main thread so
                    // the chips and tag suffixes update.
                    h.itemView.setOnLongClickListener { Tools.editTags(this@MainActivity, f.path) { runOnUiThread { render() } }; true }
                }
            }
        }
        private fun bindCard(h: RecyclerView.ViewHolder, item: Item) {
            // The smart casts on the next line let the destructured Views be used as ImageView and
            // TextView.
            val (img, ico, dot, name, sub) = @Suppress("UNCHECKED_CAST") (h.itemView.tag as Array<View>)
            img as ImageView; ico as TextView; name as TextView; sub as TextView
            // Clears any preview left over from the file this tile showed before it was reused.
            img.setImageDrawable(null); img.tag = null
            when (item) {
                is Item.Folder -> {
                    // Folders have no local copy, so the check dot is hidden.
                    ico.text = "📁"; ico.visibility = View.VISIBLE; dot.visibility = View.GONE
                    name.text = item.path.substringAfterLast('/'); sub.text = "Ordner"
                    h.itemView.setOnClickListener {
                        folder = item.path; Store.prefs().edit().putString("folder", folder).apply()
                        render(); list.scrollToPosition(0)
                    }
                    h.itemView.setOnLongClickListener(null)   // View wird wiederverwendet
                }
                is Item.File -> {
                    val f = item.f
                    name.text = f.name.removeSuffix(".pdf").removeSuffix(".PDF")
                    val date = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date(f.mtime * 1000))
                    sub.text = "$date · ${Ui.mb(f.size)}"
                    // The check dot appears only when the local copy is current, not for older
                    // copies.
                    dot.visibility = if (Store.isCurrent(f)) View.VISIBLE else View.GONE
                    // Vorschaubild ersetzt das Symbol; bis es fertig ist, bleibt das Symbol da
                    ico.text = "📄"; ico.visibility = View.VISIBLE
                    // The tag records which file this tile currently shows. The callback applies
                    // its bitmap only if the tag still matches, so a late bitmap for a recycled
                    // tile is dropped.
                    img.tag = f.path
                    Thumbs.get(f) { bmp -> if (img.tag == f.path) { img.setImageBitmap(bmp); ico.visibility = View.GONE } }
                        ?.let { bmp -> img.setImageBitmap(bmp); ico.visibility = View.GONE }
                    h.itemView.setOnClickListener { open(f) }
                    h.itemView.setOnLongClickListener {
                        Tools.editTags(this@MainActivity, f.path) { runOnUiThread { render() } }
                        true
                    }
                }
                else -> {}
            }
        }
    }

    internal fun open(f: LibFile, page: Int = -1) {
        // Stored before any branch returns, so the waiting and download paths can read the page
        // later.
        openPage = page
        // Erst warten, bis die Notizen in die PDF geschrieben sind
        if (Burn.isBusy(f.path)) {
            val busy = Ui.Progress(this, "Notizen werden in die PDF geschrieben …")
            lifecycleScope.launch { openWhenIdle(f, busy, this@MainActivity) }
            return
        }
        // Nur eine fehlende oder veraltete Kopie wird vorher geladen
        if (!Store.isCurrent(f) && !(Store.hasLocal(f.path) && Store.isNewerLocal(f))) {
            val busy = Ui.Progress(this, "„${f.name.removeSuffix(".pdf")}“ wird geladen …")
            lifecycleScope.launch { downloadAndOpen(f, busy, this@MainActivity) }
            return
        }
        startViewer(f.path, openPage)
    }
    /**
     * -1 means no particular page was requested.
     */
    internal var openPage = -1
    /**
     * The page extra is always sent, with -1 by default.
     */
    internal fun startViewer(path: String, page: Int = -1) =
        startActivity(Intent(this, ViewerActivity::class.java).putExtra("path", path).putExtra("page", page))

    // ---- Menü -------------------------------------------------------------
    private fun showMenu(anchor: View) {
        // Items are dispatched by item ID in the listener. The third argument of add only sets the
        // display order, so IDs and order values differ.
        val m = PopupMenu(this, anchor)
        m.menu.add(0, 1, 0, "Aktualisieren")
        // Storage, keep-all, presentation and logout entries exist only when not offline.
        if (!Api.offline) m.menu.add(0, 2, 1, "Speicher auf dem Tablet")
        if (Updater.enabled) m.menu.add(0, 3, 2,
            if (Updater.hasUpdate) "App aktualisieren auf " + Updater.latest?.optString("versionName")
            else "App aktualisieren (installiert: 1.0.235)")
        if (!Api.offline) m.menu.add(0, 5, 3, if (Offline.on) "✓ Alle PDFs auf dem Tablet halten" else "Alle PDFs auf dem Tablet halten")
        m.menu.add(0, 8, 4, "PDF erstellen (Fotos, Word, Excel …) …")
        m.menu.add(0, 9, 4, "PDFs zusammenfügen …")
        m.menu.add(0, 10, 5, "Einstellungen …")
        m.menu.add(0, 11, 5, "Bericht für Verbesserungen …")
        m.menu.add(0, 12, 5, "Kurzanleitung")
        m.menu.add(0, 7, 5, "Fehler melden …")
        if (!Api.offline) m.menu.add(0, 4, 6, "Abmelden")
        m.menu.add(0, 13, 6, "Online oder offline")
        m.setOnMenuItemClickListener {
            when (it.itemId) {
                1 -> refresh()
                2 -> AlertDialog.Builder(this)
                    .setTitle("Speicher auf dem Tablet")
                    .setMessage("${Store.localCount()} PDFs liegen auf dem Tablet (" +
                        "${Ui.mb(Store.localBytes())}). Jede PDF wird beim ersten Öffnen geladen und bleibt dann hier; " +
                        "ändert sie sich auf dem Server, holt die App beim nächsten Öffnen die neue Fassung.")
                    .setPositiveButton("OK", null)
                    .setNegativeButton("Alle Kopien entfernen") { _, _ -> Store.removeAllLocal(); render() }
                    .show()
                3 -> lifecycleScope.launch { checkForUpdates() }
                // Toggles keeping all PDFs. Turning it on starts Offline at once, and turning it
                // off stops it.
                5 -> { Offline.on = !Offline.on
                       if (Offline.on) {
                           Ui.toast(this, "Alle PDFs werden nach und nach im WLAN aufs Tablet geladen (neueste zuerst).", true)
                           Offline.start(this)
                       } else Offline.stop() }
                8 -> Create.fromDevice(this)
                9 -> Create.merge(this)
                10 -> Settings.dialog(this)
                11 -> Usage.report(this)
                // Opens Api.HELP in any app that handles ACTION_VIEW. If none exists,
                // startActivity throws and a toast is shown.
                12 -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Api.HELP))) } catch (e: Exception) { Ui.toast(this, "Kein Browser gefunden.") }
                7 -> Report.show(this, "Bibliothek")
                4 -> Ui.alert(this, "Abmelden?", "Notizen, die noch nicht gespeichert sind, werden vorher hochgeladen.",
                    "Abmelden", "Abbrechen") { lifecycleScope.launch { logout() } }
                13 -> Ui.alert(this, "Online oder offline",
                    if (Api.offline) "Ihre PDFs und Notizen auf diesem Tablet bleiben hier liegen. Mit eigenem Server sehen Sie dort zunächst nur, was auf dem Server liegt – PDFs vom Tablet können Sie danach hochladen."
                    else "Beim Wechsel bleiben Ihre Daten auf dem Server. Offline beginnt mit einer leeren Bibliothek auf diesem Tablet.",
                    "Wechseln", "Abbrechen") { lifecycleScope.launch { chooseLogin() } }
            }; true
        }; m.show()
    }

    override fun onResume() {
        // Points the shared callbacks at this activity each time it resumes. Each one wraps its
        // work in runOnUiThread.
        super.onResume(); Store.syncState = { st ->
            runOnUiThread { statusV.text = if (st == "saving") "Speichert …" else if (st == "offline") "Offline – wird nachgeholt" else "" } }
        Meta.onChange = { runOnUiThread { render() } }
        // An empty progress text means loading has finished, so the adapter is notified to refresh
        // the check dots.
        Offline.onProgress = { t -> runOnUiThread { statusV.text = t; if (t.isEmpty()) adapter.notifyDataSetChanged() } }
        Offline.start(this)
        adapter.notifyDataSetChanged()     // Punkte aktualisieren: was ist vorgeladen
        Updater.resume(this)
        // In the presentation view the decks are reloaded on every resume. Errors are ignored and
        // the old list stays.
        if (mode == "dk" && !Api.offline) lifecycleScope.launch { try { decks = Api.get("decks").optJSONArray("decks"); render() } catch (e: Exception) {} } }

    // The shared callbacks set in onResume no longer point at this activity once it is gone.
    override fun onDestroy() { super.onDestroy(); Store.syncState = {}; Meta.onChange = {}; Offline.onProgress = {} }
}
