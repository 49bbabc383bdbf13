/*
 * Builds the drawing toolbar, reading and writing the InkTools settings through Store.prefs. On
 * every render it rebuilds three LinearLayout rows (favourites, tools, context extras) and then
 * moves their children into a Flow, which is the view handed to a DockHost. The init order load,
 * setupGrip, build, render matters: settings must be loaded before the rows show them, and build
 * must create the Flow before fill adds to it. Each click handler changes inkTools, calls save()
 * and then render(), so any change rebuilds the whole bar. Changing the dock builds a new Flow and
 * places it in the host again.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/** Zeichenleiste. Dockbar OBEN / UNTEN / LINKS / RECHTS / frei schwebend; automatisch mehrzeilig.
 *  Die eigentliche Anordnung übernimmt der [Flow] — hier geht es nur um Inhalte, Design und Daten. */
class ToolBar(private val activity: Activity, private val inkTools: InkTools, private val board: Boolean) {
    /**
     * Null until build() runs; fill() and moveKids() use flow!!, so render() must never run before
     * the first build().
     */
    private var flow: Flow? = null
    /**
     * Null until attach(); until then the host?. calls in build() and the drag handler do nothing.
     */
    private var host: DockHost? = null
    /**
     * dragX/dragY hold the raw screen position of the last applied move. moved records whether the
     * touch became a drag, which decides what ACTION_UP does.
     */
    private var dragX = 0f; private var dragY = 0f; private var moved = false
    /** Das, was an den DockHost gereicht wird; nach build() der aktuelle Flow. */
    var view: View = View(activity); private set
    /**
     * Stored under "tbDock" as one of top, bottom, left, right or float; defaults to "top".
     */
    var dock = Store.prefs().getString("tbDock", "top") ?: "top"
    /**
     * Only left and right count as vertical; "float" lays out like a horizontal bar.
     */
    private val vertical get() = dock == "left" || dock == "right"
    private val dp: (Float) -> Int = { Ui.dp(activity, it) }

    /**
     * Swatches for pen, hl, tx, sh and tt come from this list; the current colour is matched
     * case-insensitively.
     */
    val PALETTE = listOf("#1A1A1A", "#1F4FD6", "#D6262B", "#13804A", "#FF4A1C", "#FFE14D", "#7BE36B", "#FF7AC0", "#7CC7FF", "#A855F7")

    /**
     * Used when prefs hold no "favs" or the stored JSON fails to parse. "wi":1 is an index into
     * the three width buttons (6, 10, 15 px), so 1 means the middle width.
     */
    private val DEFAULT_FAVS = """[{"t":"tx","k":"hl","c":"#FF4A1C"},{"t":"tx","k":"hl","c":"#FFE14D"},{"t":"tx","k":"hl","c":"#7CC7FF"},{"t":"tx","k":"ul","c":"#D6262B"},
        {"t":"pen","c":"#1A1A1A","wi":1},{"t":"pen","c":"#1F4FD6","wi":1},{"t":"pen","c":"#D6262B","wi":1},{"t":"hl","c":"#FFE14D","wi":1},{"t":"hl","c":"#7BE36B","wi":1},{"t":"er"}]""".trimIndent()

    /** Sammelreihen: Favoriten, Werkzeuge und die kontextabhängigen Extras; fill() hebt ihren Inhalt in den Flow. */
    private val favRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val toolRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Bottom padding separates the context row's content from the rows above it after the break.
     */
    private val ctxRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8f), 0, dp(8f), dp(4f)) }

    // ---- Werkzeugleiste verschieben -----------------------------------------------
    //    Ziehen am Griff verschiebt die schwebende Leiste (kurzer Tipp = Menü).
    private val grip = Glyph(activity, "grip", 0, Glyph.TOOL).apply {
        // The grip is re-added to each new Flow by fill(); build() first detaches it from the old
        // one.
        layoutParams = LinearLayout.LayoutParams(dp(30f), dp(40f))
        contentDescription = "Leiste verschieben"
    }

    /**
     * The order is required: load() fills inkTools before render() reads it, and build() creates
     * the flow that fill() uses.
     */
    init { load(); setupGrip(); build(); render() }

    private fun setupGrip() {
        // The listener always returns true, so the grip receives the MOVE and UP events that
        // follow DOWN.
        grip.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dragX = e.rawX; dragY = e.rawY; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - dragX; val dy = e.rawY - dragY
                    // Dragging only works while floating, and it starts only after 6 dp of travel.
                    // Example at 1 dp = 1 px: press at (100,100), move to (103,104) gives a hypot
                    // of 5, so nothing happens; move to (105,105) gives about 7.07, so moved is
                    // set and the host shifts the bar by (5,5). Later moves apply the delta since
                    // the last move.
                    if (dock == "float" && (moved || hypot(dx, dy) > dp(6f))) {
                        moved = true; dragX = e.rawX; dragY = e.rawY
                        host?.moveFloat(view, dx, dy)
                    }
                }
                // A release without a drag opens the dock menu, and in docked modes moved always
                // stays false. After a drag, the host stores the floating position.
                MotionEvent.ACTION_UP   -> if (!moved) chooseDock() else host?.saveFloat(view)
            }
            true
        }
    }
    private fun chooseDock() {
        // Pairs of stored dock value and menu label; the current dock gets a check mark.
        val opts = listOf("top" to "Oben", "bottom" to "Unten", "left" to "Links", "right" to "Rechts", "float" to "Als Fenster (frei verschiebbar)")
        AlertDialog.Builder(activity).setTitle("Werkzeugleiste")
            .setItems(opts.map { (if (it.first == dock) "✓ " else "") + it.second }.toTypedArray()) { _, i -> changeDock(opts[i].first) }
            .show()
    }
    private fun changeDock(d: String) {
        // The choice is persisted before rebuilding. render() must follow build() because sep(),
        // chip() and hint() size themselves by the new orientation.
        dock = d; Store.prefs().edit().putString("tbDock", d).apply()
        build(); render()
    }

    // =========================================================================== Inhalte

    private val tools get() = listOf("pen" to "Stift", "hl" to "Marker", "tx" to "Text markieren",
        "sh" to "Formen", "tt" to "Textfeld", "nt" to "Kommentar", "la" to "Lasso", "er" to "Radierer")
        .filter { !(board && (it.first == "tx" || it.first == "nt")) }

    /** Baut den Flow für das aktuelle Dock neu auf: an linker/rechter Kante senkrecht,
     *  schwebend mit runder Karte und Schatten. */
    private fun build() {
        // Griff und alte Ansicht erst aus ihren bisherigen Eltern lösen.
        listOf(grip).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        (view.parent as? ViewGroup)?.removeView(view); flow?.removeAllViews()
        // A new Flow is created on every build because its orientation is fixed when it is
        // constructed.
        val f = Flow(activity, vertical)
        if (f.vertical) f.setPadding(dp(4f), dp(6f), dp(4f), dp(6f))
        else f.setPadding(dp(6f), dp(3f), dp(6f), dp(3f))
        flow = f
        // Only the floating bar gets a rounded, outlined card with elevation; docked bars are
        // plain white.
        if (dock == "float") { f.background = Ui.rounded(Color.WHITE, dp(16f).toFloat(), Ui.LINE, dp(1f)); f.elevation = dp(10f).toFloat() }
        else f.setBackgroundColor(Color.WHITE)
        // The host, if attached, places the new Flow. The old Flow was detached above and its
        // children cleared.
        view = f; host?.place(this)
    }
    /** Zeilenumbruch-Marker für den Flow. */
    private fun brk(): View = View(activity).apply { tag = "break"; layoutParams = ViewGroup.MarginLayoutParams(0, 0) }

    /** Favoriten, Werkzeuge und Zusatzleiste mit Zeilenumbruch auf einmal in den Ablauf heben. */
    private fun fill() {
        // Order in the flow: grip, favourites, separator, tools, line break, then context extras.
        flow!!.removeAllViews()
        flow!!.addView(grip)
        listOf(favRow, toolRow).forEach { moveKids(it) }
        // Die Zusatzzeile beginnt nach einem Umbruch.
        flow!!.addView(brk())
        moveKids(ctxRow)
    }
    private fun moveKids(from: LinearLayout) {
        // The children are copied out before removeAllViews(). Android requires a view to be
        // detached from its parent before it is added to another.
        val kids = (0 until from.childCount).map { from.getChildAt(it) }
        from.removeAllViews()
        // Children tagged "sep" are swapped for a fresh separator from sep(); all other views move
        // as they are.
        kids.forEach { flow!!.addView(if (it.tag == "sep") sep() else it) }
        // The separator after the favourites divides them from the tool buttons that come next.
        if (from === favRow) flow!!.addView(sep())
    }

    /** Hängt die Leiste in den Host. */
    fun attach(h: DockHost) { host = h; h.place(this) }

    private fun load() {
        val p = Store.prefs()
        // If no tool is stored, the pen is used.
        inkTools.tool = p.getString("tool", "pen") ?: "pen"
        // On the whiteboard "tx" and "nt" are filtered out of the tools, so a stored "tx" falls
        // back to the highlighter and a stored "nt" to the pen.
        if (board && inkTools.tool == "tx") inkTools.tool = "hl"
        if (board && inkTools.tool == "nt") inkTools.tool = "pen"
        // Defaults when nothing is stored: dark pen, yellow highlighter and text marker, red
        // shapes, dark text box.
        inkTools.penColor = p.getString("penColor", "#1A1A1A")!!
        inkTools.hlColor = p.getString("hlColor", "#FFE14D")!!
        inkTools.txColor = p.getString("txColor", "#FFE14D")!!; inkTools.txKind = p.getString("txKind", "hl")!!
        inkTools.shColor = p.getString("shColor", "#D6262B")!!; inkTools.shKind = p.getString("shKind", "line")!!
        inkTools.ttColor = p.getString("ttColor", "#1A1A1A")!!; inkTools.ttSize = p.getFloat("ttSize", 14f)
        // Widths are stored as indices 0 to 2 into the width buttons, not as pixel values; the
        // default 1 is the middle width.
        inkTools.penWi = p.getInt("penWi", 1); inkTools.hlWi = p.getInt("hlWi", 1); inkTools.shWi = p.getInt("shWi", 1)
        // Finger drawing is kept separately for the whiteboard ("fingerB") and for PDFs
        // ("finger"); save() writes to the same key.
        inkTools.fingerDraw = p.getBoolean(if (board) "fingerB" else "finger", false)
    }
    private fun save() { Store.prefs().edit()
        .putString("tool", inkTools.tool).putString("penColor", inkTools.penColor).putString("hlColor", inkTools.hlColor)
        .putString("txColor", inkTools.txColor).putString("txKind", inkTools.txKind).putString("shColor", inkTools.shColor).putString("shKind", inkTools.shKind)
        .putString("ttColor", inkTools.ttColor).putFloat("ttSize", inkTools.ttSize)
        .putInt("penWi", inkTools.penWi).putInt("hlWi", inkTools.hlWi).putInt("shWi", inkTools.shWi)
        .putBoolean(if (board) "fingerB" else "finger", inkTools.fingerDraw).apply() }

    // Favoriten als JSON: {t:tool, k:kind, c:color, wi:width}. Jeder ist ein Werkzeug mit festen
    // Einstellungen — Tippen wählt es, + speichert das aktuelle, lang-tippen löscht.
    private fun favs(): JSONArray = try { JSONArray(Store.prefs().getString("favs", null) ?: DEFAULT_FAVS) } catch (e: Exception) { JSONArray(DEFAULT_FAVS) }
    /**
     * A favourite is active when the tool, the colour (case-insensitive) and, for pen and marker,
     * the width index all match. Example on the whiteboard: a {"t":"tx","c":"#FFE14D"} favourite
     * shows as active while the highlighter is #FFE14D, because applyFav turns it into the
     * highlighter.
     */
    private fun favActive(f: JSONObject): Boolean {
        return when (f.optString("t")) {
            "er" -> inkTools.tool == "er"
            "pen" -> inkTools.tool == "pen" && inkTools.penColor.equals(f.optString("c"), true) && inkTools.penWi == f.optInt("wi", 1)
            "hl" -> inkTools.tool == "hl" && inkTools.hlColor.equals(f.optString("c"), true) && inkTools.hlWi == f.optInt("wi", 1)
            "tx" -> if (board) inkTools.tool == "hl" && inkTools.hlColor.equals(f.optString("c"), true)
                    else inkTools.tool == "tx" && inkTools.txKind == f.optString("k") && inkTools.txColor.equals(f.optString("c"), true)
            else -> false
        }
    }
    /**
     * Applies a favourite's fixed settings to inkTools. A missing "wi" becomes width index 1, and
     * a missing "k" becomes kind "hl".
     */
    private fun applyFav(f: JSONObject) {
        when (f.optString("t")) {
            "er" -> inkTools.tool = "er"
            "pen" -> { inkTools.tool = "pen"; inkTools.penColor = f.optString("c"); inkTools.penWi = f.optInt("wi", 1) }
            "hl" -> { inkTools.tool = "hl"; inkTools.hlColor = f.optString("c"); inkTools.hlWi = f.optInt("wi", 1) }
            "tx" -> if (board) { inkTools.tool = "hl"; inkTools.hlColor = f.optString("c") }
                    else { inkTools.tool = "tx"; inkTools.txKind = f.optString("k", "hl"); inkTools.txColor = f.optString("c") }
        }
        // Persists the change and rebuilds the bar, so the active highlight moves to the chosen
        // favourite.
        save(); render()
    }
    /**
     * Only eraser, pen, marker and text marker can become favourites; for every other tool it
     * returns null and "+" shows a toast.
     */
    private fun currentFav(): JSONObject? = when (inkTools.tool) {
        "er" -> JSONObject().put("t", "er")
        "pen" -> JSONObject().put("t", "pen").put("c", inkTools.penColor).put("wi", inkTools.penWi)
        "hl" -> JSONObject().put("t", "hl").put("c", inkTools.hlColor).put("wi", inkTools.hlWi)
        "tx" -> JSONObject().put("t", "tx").put("k", inkTools.txKind).put("c", inkTools.txColor)
        else -> null
    }

    /** Baut alle Reihen nach dem aktuellen Werkzeug neu auf und füllt damit den Flow. */
    fun render() {
        // Außer beim Lasso die Auswahl aufheben.
        if (inkTools.tool != "la") inkTools.clearSel()
        // Favoriten; auf dem Whiteboard bleiben von den Textmarker-Favoriten nur die der Art "hl".
        favRow.removeAllViews()
        // Read once per render. The remove and "+" handlers below capture this array and each
        // entry's index fi.
        val favs = favs()
        for (fi in 0 until favs.length()) {
            val f = favs.getJSONObject(fi)
            // Entries that are skipped still keep their index fi in the full array, so removing an
            // entry shown later deletes the correct one.
            if (board && f.optString("t") == "tx" && f.optString("k") != "hl") continue
            favRow.addView(favView(f, favActive(f)).apply {
                setOnClickListener { applyFav(f) }
                setOnLongClickListener { AlertDialog.Builder(activity).setMessage("Diesen Favoriten entfernen?")
                    .setPositiveButton("Entfernen") { _, _ ->
                        val arr = JSONArray()
                        // Copies every entry except fi into a new array. Example: with ten
                        // favourites, removing index 3 stores nine.
                        for (qq in 0 until favs.length()) if (qq != fi) arr.put(favs.get(qq))
                        // The shortened list is stored and the bar rebuilt, so the removed
                        // favourite disappears.
                        Store.prefs().edit().putString("favs", arr.toString()).apply(); render()
                    }.setNegativeButton("Abbrechen", null).show(); true }
            })
        }
        // "+" speichert das AKTUELLE Werkzeug als Favorit (Stift, Marker, Textmarker oder Radierer)
        favRow.addView(iconBtn("+") {
            // return@iconBtn leaves only this click lambda; nothing is saved.
            val cur = currentFav(); if (cur == null) { Ui.toast(activity, "Erst einen Stift, Marker oder Textmarker wählen."); return@iconBtn }
            // Appends the current tool to the captured array, stores the whole array and rebuilds
            // the bar.
            favs.put(cur); Store.prefs().edit().putString("favs", favs.toString()).apply(); render()
        })

        // Werkzeuge
        toolRow.removeAllViews()
        // On the whiteboard this list has no "tx" or "nt" buttons.
        tools.forEach {
            toolRow.addView(toolBtn(it.first, it.second))
        }
        // Finger schreibt: PRO ART (PDF / Whiteboard)
        toolRow.addView(sep())
        // Flips finger drawing for the current kind (PDF or whiteboard) and stores it under that
        // kind's key.
        toolRow.addView(chip("✋ Finger schreibt", inkTools.fingerDraw) { inkTools.fingerDraw = !inkTools.fingerDraw; save(); render() })

        // The context row depends only on the selected tool; it is cleared and refilled on each
        // render.
        ctxRow.removeAllViews()
        val tool = inkTools.tool

        // Variante (nur für das gewählte Werkzeug)
        if (tool == "tx") {
            // Kinds for marking text; the chosen one is shown as a selected chip and stored in
            // txKind.
            listOf("hl" to "Hervorheben", "ul" to "Unterstreichen", "st" to "Durchstreichen").forEach { (k, lbl) ->
                ctxRow.addView(chip(lbl, inkTools.txKind == k) { inkTools.txKind = k; save(); render() })
            }
            ctxRow.addView(sep())
        }
        if (tool == "sh") {
            // Shape kinds for the shape tool, stored in shKind.
            listOf("line" to "Linie", "arrow" to "Pfeil", "rect" to "Rechteck", "oval" to "Kreis").forEach { (k, lbl) ->
                ctxRow.addView(chip(lbl, inkTools.shKind == k) { inkTools.shKind = k; save(); render() })
            }
            ctxRow.addView(sep())
        }
        if (tool == "tt") {
            // Text box sizes in pt; a chip is selected only when ttSize equals its value exactly,
            // so a stored size outside this list selects none.
            listOf(10f, 14f, 20f, 28f).forEach { s -> ctxRow.addView(chip("${s.toInt()} pt", inkTools.ttSize == s) { inkTools.ttSize = s; save(); render() }) }
            ctxRow.addView(sep())
            // hint() hides this text when the bar is docked at a side.
            ctxRow.addView(hint("Antippen = neues Textfeld, auf Textfeld tippen = ändern"))
            ctxRow.addView(sep())
        }
        // The note, lasso and eraser tools get only a hint and no colour or width controls.
        if (tool == "nt") { ctxRow.addView(hint("Antippen = neuer Kommentar (Notizzettel), auf einen Zettel tippen = lesen und ändern")) }
        if (tool == "la") { ctxRow.addView(hint("Einkreisen zum Auswählen, dann ziehen zum Verschieben")) }
        if (tool == "er") { ctxRow.addView(hint("Über Notizen fahren. Tipp: die Taste am Stift gedrückt halten radiert auch.")) }

        // Farben
        val col = colorOf(tool)
        // Colour swatches appear only for these five tools; eraser, lasso and note get none.
        if (tool in listOf("pen", "hl", "tx", "sh", "tt")) {
            PALETTE.forEach { c -> ctxRow.addView(swatch(c, col.equals(c, true)) { setColor(tool, c); save(); render() }) }
        }
        if (tool in listOf("pen", "hl", "sh")) { ctxRow.addView(sep())
            // Each stroke tool keeps its own width index; any tool other than hl and sh falls back
            // to the pen width.
            val wi = if (tool == "hl") inkTools.hlWi else if (tool == "sh") inkTools.shWi else inkTools.penWi
            // The button's index i is stored, not its pixel value; for example, 10 px is index 1.
            listOf(6f, 10f, 15f).forEachIndexed { i, px -> ctxRow.addView(widthBtn(px, i == wi) {
                if (tool == "hl") inkTools.hlWi = i else if (tool == "sh") inkTools.shWi = i else inkTools.penWi = i
                save(); render() }) }
        }
        // Moves all three freshly built rows into the current Flow.
        fill()
    }
    /**
     * Any tool without its own colour falls back to penColor.
     */
    private fun colorOf(k: String) = when (k) { "hl" -> inkTools.hlColor; "tx" -> inkTools.txColor; "tt" -> inkTools.ttColor; "sh" -> inkTools.shColor; else -> inkTools.penColor }
    /**
     * Uses the same mapping as colorOf, so a swatch click changes the colour that colorOf reports
     * on the next render.
     */
    private fun setColor(k: String, c: String) { when (k) { "hl" -> inkTools.hlColor = c; "tx" -> inkTools.txColor = c; "tt" -> inkTools.ttColor = c; "sh" -> inkTools.shColor = c; else -> inkTools.penColor = c } }

    /** Erklaerender Text (Hinweise in den Zusatzreihen). NUR an waagerechten Leisten —
     *  an einer senkrechten Kante wird er ausgeblendet. */
    private fun hint(s: String) = Ui.text(activity, s, 13f, Ui.MUTED).apply {
        // The padding gives the hint text room beside the chips and swatches in the row.
        setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        // GONE takes the view out of the layout completely, so it uses no space at a side edge.
        if (vertical) visibility = View.GONE
    }
    /** Favorit als Symbol in seiner Farbe; der aktive wird hervorgehoben. */
    private fun favView(f: JSONObject, on: Boolean): View {
        // A missing "c", as in the eraser favourite, uses #1A1A1A; a colour that cannot be parsed
        // becomes black.
        val col = try { Color.parseColor(f.optString("c", "#1A1A1A")) } catch (e: Exception) { Color.BLACK }
        val mode = f.optString("t")
        // Text marker favourites of kind "hl" show the "tx" glyph, and any other kind ("ul", "st")
        // shows "ul".
        val g = Glyph(activity, when (mode) { "hl" -> "hl"; "er" -> "er"; "tx" -> if (f.optString("k") == "hl") "tx" else "ul"; else -> "pen" }, col, Glyph.FAV)
        // on marks the favourite that matches the current settings, as decided by favActive.
        g.on = on
        g.layoutParams = LinearLayout.LayoutParams(dp(30f), dp(46f)).apply { setMargins(dp(1.5f), 0, dp(1.5f), 0) }
        return g
    }
    private fun toolBtn(k: String, label: String): View {
        // Tool buttons are drawn without a colour of their own (0); they are highlighted through
        // on instead.
        val g = Glyph(activity, k, 0, Glyph.TOOL)
        g.on = inkTools.tool == k
        g.contentDescription = label
        g.layoutParams = LinearLayout.LayoutParams(dp(42f), dp(42f)).apply { setMargins(dp(1f), 0, dp(1f), 0) }
        // Selecting a tool keeps its stored colour and width, saves, rebuilds the bar and shows
        // the tool's name.
        g.setOnClickListener { inkTools.tool = k; save(); render(); Ui.toast(activity, label) }
        return g
    }
    // Auswahl-Chip; an einer senkrechten Kante kleiner und auf 84dp Breite begrenzt.
    fun chip(s: String, on: Boolean, click: () -> Unit): TextView = Ui.text(activity, s, if (vertical) 12f else 14f, if (on) Ui.NAVY else Ui.INK, on).apply {
        // Narrower side padding and a smaller text size keep chips within the 84 dp limit at a
        // side edge.
        setPadding(dp(if (vertical) 6f else 12f), dp(8f), dp(if (vertical) 6f else 12f), dp(8f))
        if (vertical) { maxWidth = dp(84f); gravity = Gravity.CENTER }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(2f), dp(2f), dp(2f), dp(2f)) }
        // Selected chips get a light blue rounded background; unselected chips are transparent.
        background = Ui.rounded(if (on) 0xFFDCE3F5.toInt() else Color.TRANSPARENT, dp(10f).toFloat()); setOnClickListener { click() }
    }
    // Symbol-Knopf: "+", "↶", "↷" und "cam" als Glyph, alles andere als Text.
    fun iconBtn(s: String, click: () -> Unit): View {
        // Only these four symbols become glyphs; any other string is drawn as large bold text.
        if (s !in listOf("+", "↶", "↷", "cam")) {
            return Ui.text(activity, s, 24f, Ui.NAVY, true).apply { gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(dp(42f), dp(40f)); setOnClickListener { click() } }
        }
        // The check above ensures the key is present, so getValue finds a glyph name.
        val k = mapOf("+" to "+", "↶" to "undo", "↷" to "redo", "cam" to "cam").getValue(s)
        // The "+" glyph is narrower and dimmed to 55% opacity; undo, redo and camera keep full
        // opacity.
        return Glyph(activity, k, 0, Glyph.TOOL).apply { layoutParams = LinearLayout.LayoutParams(dp(if (s == "+") 36f else 44f), dp(42f)); if (s == "+") alpha = .55f; setOnClickListener { click() } }
    }
    fun swatch(color: String, on: Boolean, click: () -> Unit): View =
        Glyph(activity, "sw", Color.parseColor(color), Glyph.SWATCH).apply { this.on = on; layoutParams = LinearLayout.LayoutParams(dp(34f), dp(34f)).apply { setMargins(dp(1.5f), dp(3f), dp(1.5f), dp(3f)) }; setOnClickListener { click() } }
    /** Strichstärke-Knopf; [px] geht durch 3,5 geteilt an den Glyph. */
    private fun widthBtn(px: Float, on: Boolean, click: () -> Unit): View =
        Glyph(activity, "w", 0, Glyph.WIDTH, px / 3.5f).apply { this.on = on; layoutParams = LinearLayout.LayoutParams(dp(40f), dp(36f)).apply { setMargins(dp(1f), 0, dp(1f), 0) }; setOnClickListener { click() } }

    /** Trenner: an waagerechten Leisten ein senkrechter Strich, an senkrechten ein waagerechter. */
    fun sep(): View = View(activity).apply {
        // The "sep" tag lets moveKids recognise separators and replace them.
        tag = "sep"
        // A separator spans 30 dp across a vertical bar or 26 dp high in a horizontal bar, with
        // margins on the axis the bar runs along.
        layoutParams = if (vertical) LinearLayout.LayoutParams(dp(30f), dp(1f)).apply { setMargins(0, dp(6f), 0, dp(6f)) }
                       else LinearLayout.LayoutParams(dp(1f), dp(26f)).apply { setMargins(dp(8f), 0, dp(8f), 0) }
        // Drawn in the shared line colour that Ui.rounded also uses for the floating card's
        // outline.
        setBackgroundColor(Ui.LINE)
    }
}
