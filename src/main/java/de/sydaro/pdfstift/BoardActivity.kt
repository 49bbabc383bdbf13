/*
 * Builds the screen for one note page and wires it to the rest of the app. The canvas (BoardView)
 * sits under an ink overlay and two floating bars (selection and search) inside the centre of a
 * DockHost, with a top bar above it. BoardView reports ink, selection, text and link events
 * through callbacks, and most menu actions prepare a JSON text element in view.placeNext for the
 * view to place on the next tap. Sync status arrives through Store.syncState, which is set again
 * on every resume. On pause the camera is saved and a store flush is scheduled; on destroy the
 * overlay, the global image callback and the page are released.
 */
package de.sydaro.pdfstift

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Eine Notizseite mit Werkzeugleiste, Auswahl- und Suchleiste. */
class BoardActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the path extra is found, so onDestroy must check
     * isInitialized before using it.
     */
    internal lateinit var view: BoardView
    /**
     * Written from Store.syncState, which may run off the main thread, so every update goes
     * through runOnUiThread.
     */
    internal lateinit var statusV: TextView
    private lateinit var selBar: LinearLayout
    private lateinit var searchBar: LinearLayout
    /**
     * Undo and redo buttons are dimmed to alpha 0.3 by view.onInkChanged whenever canUndo or
     * canRedo is false.
     */
    private lateinit var undoV: View
    private lateinit var redoV: View
    private lateinit var bar: ToolBar
    /**
     * Converts a dp value to whole pixels with Ui.dp; the result goes straight into setPadding and
     * is turned into a Float for corner radius and elevation.
     */
    private val dp = { f: Float -> Ui.dp(this, f) }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Restored first so that a camera result delivered to a recreated activity still finds the
        // file URI the camera wrote to.
        photoUri = b?.getParcelable("photoUri")
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without a path the activity finishes at once and no view is built; onDestroy relies on
        // this.
        val path = intent.getStringExtra("path") ?: run { finish(); return }

        view = BoardView(this)
        bar = ToolBar(this, view, true)

        val back = Ui.text(this, "‹", 30f, Ui.NAVY, true)
            .apply { setPadding(dp(12f), 0, dp(8f), dp(4f)); setOnClickListener { finish() } }

        // Without a title extra the file name is shown, e.g. "/notes/a/page.json" gives
        // "page.json".
        val ttl = intent.getStringExtra("title") ?: path.substringAfterLast('/')

        statusV = Ui.text(this, "", 13f, Ui.MUTED)
            .apply { setPadding(dp(10f), 0, dp(10f), 0) }
        val bgBtn = Ui.text(this, "Hintergrund", 15f, Ui.INK, true).apply {
            setPadding(dp(12f), dp(6f), dp(12f), dp(6f)); setOnClickListener { chooseBg() } }
        val fitBtn = Ui.text(this, "Alles zeigen", 15f, Ui.INK, true).apply {
            setPadding(dp(12f), dp(6f), dp(12f), dp(6f)); setOnClickListener { view.fit() } }
        undoV = bar.iconBtn("↶") { view.undo() }
        redoV = bar.iconBtn("↷") { view.redo() }

        val top = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE); setPadding(dp(4f), dp(4f), dp(8f), dp(2f))
            addView(back)
            addView(Ui.text(this@BoardActivity, ttl, 17f, Ui.INK, true)
                .apply { maxLines = 1 }, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(statusV); addView(fitBtn); addView(bgBtn)
            addView(bar.iconBtn("cam") { photo() })
            addView(undoV); addView(redoV)
            addView(Ui.text(this@BoardActivity, "⋯", 24f, Ui.NAVY, true).apply {
                setPadding(dp(8f), 0, dp(8f), 0)
                setOnClickListener { anchor ->
                    val pop = android.widget.PopupMenu(this@BoardActivity, anchor)
                    val actions = mutableListOf<Pair<String, () -> Unit>>().apply {
                        add("PDF-Seiten einfügen …" to { insertPdf() })
                        add("Vorlage einfügen (Cornell, Besprechung, Vorlesung) …" to
                            { insertTemplate() })
                        add("Textbaustein …" to { snippet() })
                        add("Folienmarke setzen" to { marker("f") })
                        add("Videomarke setzen" to { marker("v") })
                        if (markers().isNotEmpty()) add("Folienmarken anspringen …" to { markerList() })
                        add("Suchen …" to { search() })
                        add("Verknüpfung einfügen …" to { insertLink() })
                        add("Wer verweist hierher?" to { Tools.backlinks(this@BoardActivity, view.path)
                            { p, pg -> Notebook.openLink(this@BoardActivity, p, pg) } })
                        add("Frühere Stände …" to { history() })
                        add("Als PDF speichern …" to { pdf(false) })
                        add("Drucken …" to { pdf(true) })
                        add("Fehler melden …" to { Report.show(this@BoardActivity, "Notizbuch ${view.path}") })
                    }
                    // Each item's id is its index in actions, which is how the click listener
                    // below finds the matching lambda.
                    actions.forEachIndexed { i, (t, _) -> pop.menu.add(0, i, i, t) }
                    pop.setOnMenuItemClickListener { actions[it.itemId].second(); true }
                    pop.show()
                } })
        }

        // Hidden until showSelBar receives a selection count above zero; it floats at the bottom
        // centre of the canvas.
        selBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            background = Ui.rounded(Color.WHITE, dp(14f).toFloat(), Ui.LINE, dp(1f))
            elevation = dp(6f).toFloat(); setPadding(dp(10f), dp(6f), dp(10f), dp(6f))
        }
        // Hidden until showHits receives at least one hit; it floats at the top centre of the
        // canvas.
        searchBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL
            visibility = View.GONE
            background = Ui.rounded(Color.WHITE, dp(14f).toFloat(), Ui.LINE, dp(1f))
            elevation = dp(6f).toFloat(); setPadding(dp(10f), dp(4f), dp(6f), dp(4f))
        }

        // The overlay is stacked above the canvas in the same FrameLayout and reached through
        // view.overlay, which onDestroy releases.
        val ink = InkOverlay(this)
        view.overlay = ink
        val canvasHost = FrameLayout(this).apply {
            addView(view)
            addView(ink)
            addView(selBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM or
                android.view.Gravity.CENTER_HORIZONTAL).apply { setMargins(0, 0, 0, dp(18f)) })
            addView(searchBar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP or
                android.view.Gravity.CENTER_HORIZONTAL).apply { setMargins(0, dp(10f), 0, 0) })
        }

        // The canvas fills the dock centre; the toolbar is attached only after the dock root is
        // part of the content view.
        val dock = DockHost(this)
        dock.center.addView(canvasHost)

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(top)
            addView(View(this@BoardActivity).apply { setBackgroundColor(Ui.LINE) },
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1f)))
            addView(dock.root, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        bar.attach(dock)

        // Called by the view after each ink change and once more right after open, so the buttons
        // start in the right state.
        view.onInkChanged = {
            undoV.alpha = if (view.canUndo) 1f else 0.3f
            redoV.alpha = if (view.canRedo) 1f else 0.3f
        }
        view.onSelChanged = { n -> showSelBar(n) }
        view.onTextRequest = { wx, wy, ex -> textDialog(wx, wy, ex) }
        // Images.onLoaded is a single global callback, so it is replaced here and reset in
        // onDestroy.
        Images.onLoaded = { view.invalidate() }
        view.linkName = { ln -> Notebook.linkName(this, ln) }
        // The "path" and "pg" keys match what placeLink stores under "ln".
        view.onLink = { ln -> Notebook.openLink(this, ln.optString("path"), ln.optInt("pg")) }
        view.onPlaced = { s -> if (s.has("mk")) Ui.toast(this, "${s.optString("text")} gesetzt.") }
        // The background is stored per page path under "bg:<path>", with "dots" as the default; it
        // is set before the page opens.
        view.bg = Store.prefs().getString("bg:$path", "dots") ?: "dots"
        view.open(path)
        view.onInkChanged()
        lifecycleScope.launch { loadBoardBackground(path) }
    }

    /**
     * Any state other than "saving" or "offline" is shown as saved.
     */
    override fun onResume() { super.onResume()
        Store.syncState = { s -> runOnUiThread {
            statusV.text = when (s) { "saving" -> "Speichert …"
                "offline" -> "Offline – wird nachgeholt"; else -> "Gespeichert" } } }
    }

    /**
     * The camera always writes to the same cache file, foto.jpg, so each new photo overwrites the
     * one before it.
     */
    private fun photo() {
        Tools.photoChoice(this, {
            val dir = File(cacheDir, "photos").apply { mkdirs() }
            val f = File(dir, "foto.jpg")
            photoUri = FileProvider.getUriForFile(this, "de.sydaro.pdfstift.files", f)
            // launch throws when no app can handle the capture intent, which is reported as a
            // missing camera app.
            try { takePhoto.launch(photoUri!!) } catch (_: Exception) {
                Ui.toast(this, "Keine Kamera-App gefunden.") }
        }, { pickImage.launch("image/*") })
    }

    private var photoUri: android.net.Uri? = null
    /** The camera app may outlast this activity; its photo's URI is kept for the recreated one. */
    override fun onSaveInstanceState(o: Bundle) { super.onSaveInstanceState(o); o.putParcelable("photoUri", photoUri) }
    /**
     * Registered as property initializers, so both launchers exist before the activity starts, as
     * the result API requires.
     */
    private val takePhoto = registerForActivityResult(
        ActivityResultContracts.TakePicture()) { ok ->
        val u = photoUri
        // ok is true only when the camera saved the picture; the URI comes from the field, not
        // from the result.
        if (ok && u != null) { loadBitmap(u)?.let { upload(it) } }
    }
    /**
     * u is null when the user leaves the picker without choosing, and then nothing happens.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()) { u ->
        u?.let { loadBitmap(it)?.let { bm ->
            upload(bm) } } }

    /** Bild über den Server (imgput) einsetzen, damit es auch auf anderen Geräten erscheint. */
    private fun upload(bm: android.graphics.Bitmap) {
        // The progress dialog is handed to addImage, and the lambda inserts the result into the
        // canvas at the given position.
        val p = Ui.Progress(this, "Bild wird eingefügt …")
        lifecycleScope.launch { addImage(false, { s, x, y -> view.addImage(s, x, y) }, this@BoardActivity, p, bm) }
    }

    /**
     * Opens the stream three times: once to read the size only, once to decode, and once to read
     * the Exif rotation.
     */
    private fun loadBitmap(u: android.net.Uri): android.graphics.Bitmap? = try {
        val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(u)?.use {
            android.graphics.BitmapFactory.decodeStream(it, null, opts) }
        // inSampleSize doubles until the longer side divided by it is at most 3000, e.g. 8000 px:
        // 1 → 2 (4000) → 4 (2000). If the size is unreadable, outWidth is -1 and the sample stays
        // 1.
        var sample = 1; val big = maxOf(opts.outWidth, opts.outHeight)
        while (big / sample > 3000) sample *= 2
        val opts2 = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        var bm = contentResolver.openInputStream(u)?.use {
            android.graphics.BitmapFactory.decodeStream(it, null, opts2) }
        // Ohne lesbare Exif-Angaben bleibt das Bild ungedreht
        val rot = try { contentResolver.openInputStream(u)?.use {
            androidx.exifinterface.media.ExifInterface(it).rotationDegrees } ?: 0 } catch (_: Exception) { 0 }
        // A rotated copy replaces bm with filtering on, and its width and height are swapped by
        // 90° turns.
        if (bm != null && rot != 0) {
            val m = android.graphics.Matrix().apply { postRotate(rot.toFloat()) }
            bm = android.graphics.Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true)
        }; bm
    } catch (_: Exception) { Ui.toast(this, "Bild konnte nicht gelesen werden."); null }

    /**
     * The choice is applied and redrawn at once, stored locally under the page's key, and then
     * saved through saveBackground in a coroutine.
     */
    private fun chooseBg() {
        val opts = listOf("dots" to "Punkte", "grid" to "Karos", "lines" to "Linien", "plain" to "Leer")
        AlertDialog.Builder(this).setTitle("Hintergrund")
            .setItems(opts.map { it.second }.toTypedArray()) { _, i ->
                view.bg = opts[i].first; view.invalidate()
                Store.prefs().edit().putString("bg:${view.path}", view.bg).apply()
                lifecycleScope.launch { saveBackground() }
            }.show()
    }

    /**
     * Rebuilt on every selection change; "Bearbeiten" is offered only when selectedText is not
     * null, and only the first five palette colours appear.
     */
    private fun showSelBar(n: Int) {
        selBar.removeAllViews()
        if (n == 0) { selBar.visibility = View.GONE; return }
        selBar.visibility = View.VISIBLE
        selBar.addView(Ui.text(this, "$n ausgewählt", 14f,
            Ui.MUTED).apply { setPadding(dp(6f), 0, dp(10f), 0) })
        selBar.addView(bar.chip("Löschen", false) { view.deleteSelection() })
        if (view.selectedText() != null) selBar.addView(bar.chip("Bearbeiten", false) { view.editSelectedText() })
        bar.PALETTE.take(5).forEach { c ->
            selBar.addView(bar.swatch(c, false) { view.recolorSelection(c) }) }
        selBar.addView(bar.chip("✕", false) { view.clearSel() })
    }

    /** Folien- und Videomarken der Seite, zeilenweise von oben nach unten, dann von links. */
    private fun markers(): List<JSONObject> =
        view.allStrokes().filter { it.optString("t") == "txt" && it.has("mk") }
            .sortedWith(compareBy({ (Notebook.wbox(it)[1] / 20).toInt() }, { Notebook.wbox(it)[0] }))

    /** Eine Vorlage unter den bisherigen Inhalt der Seite setzen. */
    private fun insertTemplate() {
        // The template goes 60 units below index 3 of the content box and starts at its index 0;
        // on an empty page it starts at 0,0.
        Notebook.templateDialog(this, false) { kind, _ ->
            val box = view.contentBox()
            val ox = box?.get(0) ?: 0.0; val oy = box?.let { it[3] + 60 } ?: 0.0
            view.addAll(Notebook.template(kind, ox, oy, ""))
            // Posted so the view shows the new area only after the elements have been added.
            view.post { view.showTop(ox, oy, 860.0) }
        }
    }

    private fun snippet() {
        // Snippets are loaded in a coroutine before the dialog opens; the chosen one waits in
        // placeNext until the user taps, as the toast asks.
        lifecycleScope.launch {
            val snips = Notebook.snippets()
            AlertDialog.Builder(this@BoardActivity)
                .setTitle("Textbaustein – danach auf die Stelle tippen")
                .setItems(snips.map { it.first }.toTypedArray()) { _, i ->
                    val s = snips[i]
                    view.placeNext = Notebook.txt(s.first, view.defaultTextSize, s.second, s.third, 0.0, 0.0)
                    Ui.toast(this@BoardActivity, "„${s.first}“: auf die gewünschte Stelle tippen.")
                }.setNegativeButton("Abbrechen", null).show()
        }
    }

    /** Folien- oder Videomarke mit der nächsten freien Nummer zum Setzen vormerken. */
    private fun marker(kind: String) {
        // Numbers are counted per kind: only markers with the same "mk" value are taken into
        // account.
        val vid = kind == "v"
        val word = if (vid) "Video" else "Folie"
        // The digits of each marker text form its number, e.g. "Folie 12" gives 12, so the next
        // one is 13; text without digits counts as 0, and with no markers the first is 1.
        val n = markers().filter { (it.optString("mk") == "v") == vid }
            .maxOfOrNull { it.optString("text").filter(Char::isDigit).toIntOrNull() ?: 0 }
                ?.plus(1) ?: 1
        // The "mk" key is what markers() filters on, and it also triggers the "gesetzt" toast in
        // onPlaced.
        view.placeNext = Notebook.txt("$word $n", 16f, "#5F3DC4", true, 0.0, 0.0)
            .put("bg", "#EDE7FF").put("bo", "#7048E8").put("mk", kind)
        Ui.toast(this, "Auf die Stelle tippen, an der „$word $n“ stehen soll.")
    }

    /** Liste aller Folienmarken – zu jeder wird die Stelle angesprungen. */
    private fun markerList() {
        // The list is read once, so index i in the dialog matches marks[i].
        val marks = markers()
        AlertDialog.Builder(this).setTitle("Folienmarken")
            .setItems(marks.map { it.optString("text") }.toTypedArray()) { _, i ->
                view.focusBox(Notebook.wbox(marks[i])) }
            .setNegativeButton("Schließen", null).show()
    }

    // ---- Suche auf der Notizseite --------------------------------------------------

    private fun search() {
        // The query is trimmed before searchBoard runs.
        Tools.ask(this, "Auf dieser Notizseite suchen",
            "Wort oder Satz (getippter Text und übernommene Folien)", "", "Suchen") { q -> lifecycleScope.launch {
            // Surrounding spaces are ignored; searchBoard also looks in the text of imported slides.
            searchBoard(q.trim())
        } }
    }

    /**
     * Hidden when there are no hits; hitIdx is 0-based but shown 1-based.
     */
    internal fun showHits(q: String) {
        searchBar.removeAllViews()
        if (view.hits.isEmpty()) { searchBar.visibility = View.GONE; return }
        searchBar.visibility = View.VISIBLE
        val lab = Ui.text(this, "„$q“: ${view.hitIdx + 1} von ${view.hits.size}", 14f,
            Ui.INK).apply { setPadding(dp(6f), 0, dp(8f), 0) }
        searchBar.addView(lab)
        // Wraps around: with 3 hits at index 0, (0 - 1 + 3) % 3 = 2 jumps to the last hit.
        searchBar.addView(bar.chip("‹", false) { view.hitIdx = (view.hitIdx - 1 + view.hits.size) % view.hits.size
            lab.text = "„$q“: ${view.hitIdx + 1} von ${view.hits.size}"
            view.focusBox(Notebook.wbox(view.hits[view.hitIdx])) })
        // Wraps forward: at index 2 of 3, (2 + 1 + 3) % 3 = 0 returns to the first hit.
        searchBar.addView(bar.chip("›", false) { view.hitIdx = (view.hitIdx + 1 + view.hits.size) % view.hits.size
            lab.text = "„$q“: ${view.hitIdx + 1} von ${view.hits.size}"
            view.focusBox(Notebook.wbox(view.hits[view.hitIdx])) })
        // Closing clears the hits and sets hitIdx to -1, then redraws so the highlights disappear.
        searchBar.addView(bar.chip("✕", false) { view.hits = emptyList(); view.hitIdx = -1
            searchBar.visibility = View.GONE; view.invalidate() })
    }

    // ---- Verknüpfungen -------------------------------------------------------------

    /** Eine Sprungmarke auf eine PDF oder eine andere Notizseite. */
    private fun insertLink() {
        // Index 0 of the choice links to a PDF page and index 1 to another note page.
        AlertDialog.Builder(this).setTitle("Verknüpfung zu …")
            .setItems(arrayOf("einer Seite einer PDF", "einer anderen Notizseite")) { _, which ->
                if (which == 0) {
                    Tools.pickPdf(this, "Verknüpfung zu …") { file ->
                        val name = file.name.removeSuffix(".pdf")
                        Tools.ask(this, "Seite", "Seitenzahl in „$name“", "1",
                            "Einfügen", true) { n ->
                            val pg = maxOf(n.toIntOrNull() ?: 1, 1)
                            placeLink("→ $name, S. $pg", file.path, pg - 1)
                        }
                    }
                } else {
                    // Die aktuelle Seite selbst wird nicht angeboten.
                    val books = Notebook.cachedBooks(this)
                    val pages = mutableListOf<Pair<String, String>>()
                    for (i in 0 until books.length()) {
                        val book = books.getJSONObject(i)
                        val secs = book.optJSONArray("sections") ?: continue
                        for (j in 0 until secs.length()) {
                            val sec = secs.getJSONObject(j)
                            val ps = sec.optJSONArray("pages") ?: continue
                            for (k in 0 until ps.length()) {
                                val p = ps.getJSONObject(k)
                                // Each entry is labelled "book › section › title".
                                if (p.optString("path") != view.path) pages.add(
                                    p.optString("path") to
                                        (book.optString("name") + " › " + sec.optString("name")
                                            + " › " + p.optString("title"))
                                )
                            }
                        }
                    }
                    AlertDialog.Builder(this).setTitle("Notizseite")
                        .setItems(pages.map { it.second }.toTypedArray()) { _, i ->
                            val target = pages[i].first
                            // Links to a note page always use page index 0.
                            placeLink("→ ${Notebook.pageTitle(this, target)}", target, 0)
                        }.setNegativeButton("Abbrechen", null).show()
                }
            }.setNegativeButton("Abbrechen", null).show()
    }

    /**
     * The link is a blue text element carrying an "ln" object; the view places it on the next tap
     * and opens it through onLink.
     */
    private fun placeLink(label: String, target: String, pg: Int) {
        view.placeNext = Notebook.txt(
            label, view.defaultTextSize, "#1E4FB8", false, 0.0, 0.0
        ).put("ln", JSONObject().put("path", target).put("pg", pg))
        Ui.toast(this, "Auf die Stelle tippen, an der die Verknüpfung stehen soll.")
    }

    /** Ausgewählte Seiten einer PDF auf die Notizseite einfügen. */
    private fun insertPdf() {
        // The page spec, e.g. "3-5, 8", is passed unparsed to the insertPdf overload that takes a
        // file and a spec.
        Tools.pickPdf(this, "PDF-Seiten einfügen") { file ->
            Tools.ask(this, "Seiten", "z. B. 1 oder 3-5, 8", "1", "Einfügen") { spec ->
                lifecycleScope.launch { insertPdf(file, spec) } }
        }
    }

    /** Frühere Stände der Notizseite vom Server holen; einer davon lässt sich wiederherstellen. */
    private fun history() {
        // Flushing first lets the server's list include pending edits; if the flush fails, the
        // list is still fetched.
        lifecycleScope.launch {
            // Ausstehendes zuerst speichern; scheitert das, geht es trotzdem weiter
            try { Store.flush() } catch (_: Exception) { }
            // Without a reply a toast appears and the coroutine stops; a reply without "list"
            // counts as empty.
            val list = try {
                val r = Api.get("nbhist", mapOf("path" to view.path))
                r.optJSONArray("list") ?: JSONArray()
            } catch (_: Exception) { Ui.toast(this@BoardActivity, "Geht nur mit Internetverbindung."); return@launch }
            if (list.length() == 0) { Ui.alert(this@BoardActivity,
                "Frühere Stände", "Noch keine – sie entstehen, sobald auf dieser Seite geschrieben wird."); return@launch }
            // "t" is in seconds, so it is multiplied by 1000 for Date; the label shows the German
            // weekday, day, month and time.
            val df = java.text.SimpleDateFormat("EE dd.MM., HH:mm", Locale.GERMANY)
            val items = (0 until list.length()).map { list.getJSONObject(it) }
            AlertDialog.Builder(this@BoardActivity).setTitle("Frühere Stände")
                .setItems(items.map { df.format(java.util.Date(it.optLong("t") * 1000)) +
                    " · ${it.optInt("n")} Notizen" }.toTypedArray()) { _, i ->
                    val t = items[i].optLong("t")
                    Ui.alert(this@BoardActivity, "Diesen Stand wiederherstellen?",
                        "Die Notizseite sieht danach wieder aus wie am ${df.format(java.util.Date(t * 1000))}. " +
                        "Der jetzige Stand bleibt als früherer Stand erhalten.", "Wiederherstellen", "Abbrechen") {
                        // Restoring runs only after the user confirms, with the chosen t passed to
                        // restoreHistory.
                        lifecycleScope.launch { restoreHistory(t) } }
                }.setNegativeButton("Schließen", null).show()
        }
    }

    /**
     * fmts and the option texts share indices, so choice i is exported as fmts[i].
     */
    private fun pdf(printIt: Boolean) {
        val opts = arrayOf("A4 hoch – auf mehrere Blätter verteilt",
            "A4 quer – auf mehrere Blätter verteilt", "Ein langes Blatt (ganze Notizseite)")
        val fmts = arrayOf("a4p", "a4l", "one")
        // Printing offers only the first two options, so i is 0 or 1 there.
        val n = if (printIt) 2 else 3   // beim Drucken ohne das lange Blatt
        AlertDialog.Builder(this).setTitle(if (printIt) "Notizseite drucken" else "Notizseite als PDF")
            .setItems(opts.take(n).toTypedArray()) { _, i ->
                lifecycleScope.launch { exportPdf(fmts, i, printIt) } }
            .setNegativeButton("Abbrechen", null).show()
    }

    /**
     * ex is the existing text element when editing and null for new text; commitText gets both the
     * world position and ex.
     */
    private fun textDialog(wx: Double, wy: Double, ex: JSONObject?) {
        TextEditor.show(this, ex, view.defaultTextSize, view.ttColor) { s ->
            view.commitText(wx, wy, s, ex)
        }
    }

    /**
     * Saves the camera position and schedules a store flush whenever the page leaves the
     * foreground.
     */
    override fun onPause() { super.onPause(); view.saveCam(); Store.scheduleFlush(0) }
    /**
     * Releases the ink overlay, the image callback and the page when the activity is destroyed; an
     * activity started without a path never built them.
     */
    override fun onDestroy() { super.onDestroy(); if (!::view.isInitialized) return
        // Clearing the global image callback stops later image loads from redrawing a destroyed
        // view.
        Images.onLoaded = {}; view.overlay?.release(); view.close() }
}
