/*
 * Builds the tool menu, sends a chosen tool id to its handler, and holds the
 * header/footer/watermark and password tools plus helpers used elsewhere. The menu dialog is made
 * from the GROUPS table, and a tapped entry goes to run, which logs usage and calls the matching
 * tool. Tools that change the PDF go through apply: it shows progress, runs the edit in a
 * coroutine via PageOps.custom, then reloads the host and reports the outcome. Drawing uses
 * dispSize and drawText in a coordinate space whose y axis points down, set up from
 * Pdfx.displayMatrix. Password protection writes a separate encrypted copy and hands it to
 * shareFile.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.util.Matrix
import java.io.File
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Werkzeugmenü und Werkzeuge: Kopf-/Fußzeile, Wasserzeichen, Seitenzahlen,
 * Passwortschutz sowie Gemeinsames (Ändern über PageOps, Teilen als Datei, Seiten rendern).
 */
object Acro {

    /**
     * One menu entry: id is the key that run dispatches on, label is also the name sent to
     * Usage.track, color is a hex string for the small colour bar, and sub is the second line of
     * text.
     */
    private class Tool(val id: String, val label: String, val color: String, val sub: String)

    /**
     * Ordered pairs of group heading and tools; menu draws them in this order, and run searches
     * all groups by id to find the label it logs.
     */
    private val GROUPS = listOf(
        "Erstellen & Bearbeiten" to listOf(
            Tool("create", "PDF erstellen", "#E5484D", "Word, Excel, PowerPoint, Fotos"),
            Tool("merge", "Zusammenfügen", "#6E56CF", "mehrere Dateien zu einer PDF"),
            Tool("organize", "Seiten organisieren", "#30A46C", "umsortieren, drehen, löschen, herausziehen"),
            Tool("edittext", "Text bearbeiten", "#D6409F", "Zeilen ändern, Schrift und Farbe"),
            Tool("editimg", "Bilder bearbeiten", "#D6409F", "verschieben, Größe, ersetzen, löschen"),
            Tool("export", "Exportieren", "#12A594", "Word, Excel, PowerPoint, Bilder"),
            Tool("ocr", "Scans optimieren", "#30A46C", "Text erkennen, durchsuchbar machen"),
            Tool("scanfix", "Scans aufbereiten", "#30A46C", "gerade richten, leere Seiten weg, Kontrast"),
            Tool("handout", "Handzettel", "#0091FF", "2–9 Folien pro Seite, mit Notizlinien"),
            Tool("stamp", "Kopf-/Fußzeile & Wasserzeichen", "#0091FF", "Seitenzahlen, Datum, Entwurf"),
            Tool("outline", "Lesezeichen", "#F76B15", "Inhaltsverzeichnis anlegen"),
        ),
        "Prüfen & Kommentieren" to listOf(
            Tool("comment", "Kommentieren", "#E5A000", "markieren, schreiben, Formen"),
            Tool("stamps", "Stempel", "#8E4EC6", "Genehmigt, Eingegangen am …"),
            Tool("compare", "Vergleichen", "#E5484D", "mit früherer Fassung oder anderer PDF"),
        ),
        "Formulare & Unterschrift" to listOf(
            Tool("fillsign", "Ausfüllen & Unterschreiben", "#8E4EC6", "Formularfelder, Unterschrift"),
            Tool("prepform", "Formular vorbereiten", "#D6409F", "Felder anlegen"),
        ),
        "Schützen" to listOf(
            Tool("protect", "Mit Passwort schützen", "#0091FF", "geschützte Kopie weitergeben"),
            Tool("redact", "Schwärzen", "#1B1F29", "Inhalte endgültig entfernen"),
            Tool("findredact", "Suchen & Schwärzen", "#1B1F29", "Namen, Nummern, E-Mails automatisch finden"),
        ),
    )

    fun menu(h: ToolHost) {
        val act = h.act
        fun dp(v: Float) = Ui.dp(act, v)
        // lateinit because each entry's click listener needs the dialog, which can only be built
        // once all entries have been added to col.
        lateinit var dlg: AlertDialog
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14f), dp(4f), dp(14f), dp(8f))
        }
        for ((gname, tools) in GROUPS) {
            col.addView(Ui.text(act, gname, 13f, Ui.MUTED, true).apply { setPadding(dp(4f), dp(12f), 0, dp(4f)) })
            // One wrapping container per group holds that group's tool tiles.
            val wrap = Flow(act, false)
            for (t in tools) {
                wrap.addView(LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    background = Ui.rounded(Color.WHITE, dp(12f).toFloat(), Ui.LINE, dp(1f))
                    setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
                    addView(TextView(act).apply {
                        background = Ui.rounded(Color.parseColor(t.color), dp(6f).toFloat())
                    }, LinearLayout.LayoutParams(dp(10f), dp(30f)).apply { rightMargin = dp(10f) })
                    addView(LinearLayout(act).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(Ui.text(act, t.label, 15f, Ui.INK, true))
                        addView(Ui.text(act, t.sub, 12f, Ui.MUTED))
                    })
                    // Each tile has a fixed width of 232 dp, so how many fit side by side depends
                    // on the screen width.
                    layoutParams = ViewGroup.MarginLayoutParams(dp(232f), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        setMargins(dp(3f), dp(3f), dp(3f), dp(3f))
                    }
                    // The menu closes before the tool starts, so a tool that opens its own dialog
                    // does not stack on top of the menu.
                    setOnClickListener { dlg.dismiss(); run(h, t.id) }
                })
            }
            col.addView(wrap, Ui.lp())
        }
        // The whole column sits inside a ScrollView because the groups together can be taller than
        // the dialog.
        dlg = AlertDialog.Builder(act)
            .setTitle("Werkzeuge")
            .setView(ScrollView(act).apply { addView(col) })
            .setNegativeButton("Schließen", null).create()
        dlg.show()
    }

    fun run(h: ToolHost, id: String) {
        val act = h.act
        // Usage is logged only for ids that appear in GROUPS; an id missing from both GROUPS and
        // the when below does nothing at all.
        GROUPS.flatMap { it.second }.firstOrNull { it.id == id }?.let { Usage.track("tool", it.label) }
        when (id) {
            "comment" -> Ui.toast(act, "Zum Kommentieren die Werkzeugleiste nutzen: Stift, Marker, Text markieren, Formen, Textfeld.", true)
            "stamps" -> Tools.stamp(act, h.doc)
            "stamp" -> headFoot(h)
            "fillsign" -> AlertDialog.Builder(act).setTitle("Ausfüllen & Unterschreiben")
                .setItems(arrayOf("Formularfelder ausfüllen …", "Unterschrift einfügen …")) { _, i ->
                    if (i == 0) { val pr = Ui.Progress(act, "Formularfelder werden gelesen …")
                        // The form dialog runs in a coroutine and reloads the host document when
                        // it finishes; a progress view is created first and handed to
                        // showFormDialog.
                        Store.scope.launch { showFormDialog(pr, act, h.docPath) { h.reload() } } }
                    else Tools.signature(act, h.doc)
                }.show()
            "prepform" -> FormPrep.start(h)
            "protect" -> protect(h)
            "outline" -> Outline.show(h)
            "edittext" -> TextEdit.start(h)
            "editimg" -> ImgEdit.start(h)
            "organize" -> h.showThumbs()
            "ocr" -> Ocr.ask(h)
            "create" -> Create.fromDevice(h)
            "merge" -> Create.merge(h)
            "export" -> Export.show(h)
            "compare" -> Compare.start(h)
            "redact" -> Redact.start(h)
            "scanfix" -> ScanFix.start(h)
            "handout" -> Handout.start(h)
            "findredact" -> FindRedact.start(h)
        }
    }

    /** Ändert die PDF über PageOps mit [work] und meldet das Ergebnis. */
    fun apply(h: ToolHost, label: String, busy: String, done: String, contentOnly: Boolean = true, after: (suspend () -> Unit)? = null,
              quiet: Boolean = false, work: (PDDocument) -> Boolean) {
        // In quiet mode no progress view is made, so the later close is skipped through the safe
        // call.
        val p = if (quiet) null else Ui.Progress(h.act, busy)
        Store.scope.launch {
            // A null from PageOps.custom means success; only then does after run, and it runs
            // before the progress closes, so its work is part of the busy phase.
            val err = PageOps.custom(h.docPath, label, contentOnly) { work(it) } ?: run { after?.invoke(); null }
            p?.close()
            // On failure the error text from PageOps is shown and the document is not reloaded; on
            // success the toast adds an upload note while PageOps still reports dirty state.
            if (err != null) Ui.alert(h.act, "$label hat nicht geklappt", err)
            else { h.reload(); Ui.toast(h.act, done + if (PageOps.hasDirty()) " (wird hochgeladen, sobald Internet da ist)" else "") }
        }
    }
    /** Angezeigte Seitengröße (Breite, Höhe) – bei 90°/270° Drehung vertauscht. */
    fun dispSize(p: com.tom_roush.pdfbox.pdmodel.PDPage): Pair<Float, Float> {
        // Rotation is normalised into 0..359 so negative values work, for example −90 gives ((−90
        // % 360) + 360) % 360 = 270.
        val b = p.cropBox; val r = ((p.rotation % 360) + 360) % 360
        // 90 and 270 both give r % 180 == 90, so width and height of the crop box are swapped, for
        // example 595×842 becomes 842×595.
        return if (r % 180 == 90) b.height to b.width else b.width to b.height
    }

    /** Text bei (x, y) mit nach unten zeigender y-Achse, um [ang] gedreht. */
    fun drawText(cs: PDPageContentStream, font: PDType1Font, size: Float, text: String,
                 x: Float, y: Float, rgb: FloatArray, ang: Float = 0f) {
        cs.beginText(); cs.setFont(font, size); cs.setNonStrokingColor(rgb[0], rgb[1], rgb[2])
        // The text matrix [cos, −sin, −sin, −cos, x, y] turns by ang and also flips the y axis. At
        // ang = 0 it is [1, 0, 0, −1, x, y], which keeps glyphs upright in the y-down space; x, y
        // is the text baseline origin.
        cs.setTextMatrix(Matrix(cos(ang), -sin(ang), -sin(ang), -cos(ang), x, y)); cs.showText(text); cs.endText()
    }

    // ====================================================== Kopf-/Fußzeile & Wasserzeichen

    private fun field(a: Context, label: String, value: String, hint: String = "", number: Boolean = false): Pair<LinearLayout, EditText> {
        // TYPE_CLASS_NUMBER lets only digits be typed, which is why the callers still parse with
        // toIntOrNull and fall back to a default.
        val e = EditText(a).apply { setText(value); this.hint = hint; isSingleLine = true
            if (number) inputType = InputType.TYPE_CLASS_NUMBER }
        val l = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
            addView(Ui.text(a, label, 13f, Ui.MUTED, true).apply { setPadding(0, Ui.dp(a, 8f), 0, 0) })
            addView(e) }
        return l to e
    }

    private fun headFoot(h: ToolHost) {
        val act = h.act
        val sp = Store.prefs()
        val (hLay, hEdit) = field(act, "Kopfzeile (oben in der Mitte)", sp.getString("hfHead", "") ?: "", "z. B. {datei}")
        val (fLay, fEdit) = field(act, "Fußzeile (unten links)", sp.getString("hfFoot", "") ?: "", "z. B. INU · {datum}")
        val nums = listOf("" to "keine", "{n}" to "1", "Seite {n} von {N}" to "Seite 1 von 9", "{n} / {N}" to "1 / 9")
        val numSp = Spinner(act).apply { adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, nums.map { it.second }) }
        // A stored format that is missing or not in the list gives −1 from indexOfFirst, which
        // coerceAtLeast turns into entry 0, "keine".
        numSp.setSelection(nums.indexOfFirst { it.first == sp.getString("hfNum", "") }.coerceAtLeast(0))
        val poss = listOf("br" to "unten rechts", "bc" to "unten in der Mitte", "tr" to "oben rechts")
        val posSp = Spinner(act).apply { adapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, poss.map { it.second }) }
        // Same fallback as above: an unknown stored position selects the first entry, "br".
        posSp.setSelection(poss.indexOfFirst { it.first == sp.getString("hfPos", "br") }.coerceAtLeast(0))
        val (wmLay, wmEdit) = field(act, "Wasserzeichen (schräg über der Seite)", sp.getString("hfWm", "") ?: "", "z. B. ENTWURF")
        val (szLay, szEdit) = field(act, "Schriftgröße", sp.getInt("hfSize", 9).toString(), number = true)
        val (frLay, frEdit) = field(act, "ab Seite", "1", number = true)
        val col = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(act, 20f), 0, Ui.dp(act, 20f), 0)
            addView(Ui.text(act, "Platzhalter: {n} Seite, {N} Seitenzahl gesamt, {datum}, {datei}. Wird fest in die PDF geschrieben.", 13f, Ui.MUTED))
            addView(hLay); addView(fLay)
            addView(Ui.text(act, "Seitenzahlen", 13f, Ui.MUTED, true).apply { setPadding(0, Ui.dp(act, 8f), 0, 0) })
            addView(numSp)
            addView(Ui.text(act, "Position der Seitenzahl", 13f, Ui.MUTED, true).apply { setPadding(0, Ui.dp(act, 8f), 0, 0) })
            addView(posSp)
            addView(wmLay); addView(szLay); addView(frLay)
        }
        AlertDialog.Builder(act).setTitle("Kopf-/Fußzeile, Seitenzahlen, Wasserzeichen").setView(ScrollView(act).apply { addView(col) })
            .setNegativeButton("Abbrechen", null).setPositiveButton("Einfügen") { _, _ ->
                val head = hEdit.text.toString().trim(); val foot = fEdit.text.toString().trim()
                val numFmt = nums[numSp.selectedItemPosition].first; val numPos = poss[posSp.selectedItemPosition].first
                // The font size is clamped to 6..24 pt, so an empty field gives 9 and "40" gives
                // 24.
                val wm = wmEdit.text.toString().trim(); val size = (szEdit.text.toString().toIntOrNull() ?: 9).coerceIn(6, 24).toFloat()
                // Page numbering in the dialog starts at 1; values below 1 or text that does not
                // parse start stamping on page 1.
                val fromPage = (frEdit.text.toString().toIntOrNull() ?: 1).coerceAtLeast(1)
                // The inputs are saved before the empty check, so even an all-empty dialog is
                // remembered for the next time.
                sp.edit().putString("hfHead", head).putString("hfFoot", foot).putString("hfNum", numFmt)
                    .putString("hfPos", numPos).putString("hfWm", wm).putInt("hfSize", size.toInt()).apply()
                if (head.isEmpty() && foot.isEmpty() && numFmt.isEmpty() && wm.isEmpty()) { Ui.toast(act, "Es wurde nichts eingetragen."); return@setPositiveButton }
                // The file name for {datei} is the last path segment without ".pdf", for example
                // "/x/Bericht.pdf" becomes "Bericht".
                val docName = h.docPath.substringAfterLast('/').removeSuffix(".pdf")
                // The date is taken once when the user taps Einfügen, so every page gets the same
                // value.
                val today = java.text.SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(java.util.Date())
                apply(h, "Kopf-/Fußzeile", "Wird eingefügt …", "Eingefügt.") { doc ->
                    val n = doc.numberOfPages
                    val font = PDType1Font.HELVETICA; val bold = PDType1Font.HELVETICA_BOLD
                    val gray = floatArrayOf(0.25f, 0.27f, 0.33f)
                    for (i in 0 until n) {
                        // fromPage is 1-based and i is 0-based: with fromPage = 3, pages with i =
                        // 0 and 1 are skipped and stamping starts at i = 2.
                        if (i + 1 < fromPage) continue
                        val page = doc.getPage(i); val (w, ht) = dispSize(page)
                        // The margin scales with the shorter page side but never drops below 18
                        // pt: on A4 (595×842) it is 595 × 0.045 ≈ 26.8 pt.
                        val pad = maxOf(18f, minOf(w, ht) * 0.045f)
                        // In PDFBox, appending with resetContext true wraps the existing content
                        // in save/restore, so transforms left by the page cannot shift the new
                        // text; the displayMatrix transform then gives a y-down space sized as
                        // dispSize reports.
                        PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                            cs.saveGraphicsState(); cs.transform(Pdfx.displayMatrix(page))
                            // {n} and {N} are replaced case-sensitively, so they do not clash;
                            // {datum} and {datei} are replaced ignoring case.
                            fun fill(t: String) = t.replace("{n}", (i + 1).toString()).replace("{N}", n.toString())
                                .replace("{datum}", today, true).replace("{datei}", docName, true)
                            // Eine Textzeile ausgerichtet ('l','c','r') ablegen
                            fun put(s: String, x: Float, y: Float, align: Char) {
                                // The width is measured on the same string that gets drawn, so
                                // alignment matches what appears on the page.
                                val txt = Pdfx.encodable(font, s)
                                // Type 1 glyph widths are in 1/1000 of the font size, so a width
                                // of 5000 units at 9 pt is 45 pt.
                                val w = font.getStringWidth(txt) / 1000f * size
                                // The anchor x is the centre for 'c' and the right edge for 'r';
                                // any other char uses x as the left edge.
                                drawText(cs, font, size, txt, if (align == 'c') x - w / 2 else if (align == 'r') x - w else x, y, gray)
                            }
                            // The header baseline is one margin down from the top edge; the footer
                            // and bottom page numbers sit 0.7 margin above the bottom edge.
                            if (head.isNotEmpty()) put(fill(head), w / 2, pad, 'c')
                            if (foot.isNotEmpty()) put(fill(foot), pad, ht - pad * 0.7f, 'l')
                            if (numFmt.isNotEmpty()) {
                                val s = fill(numFmt)
                                when (numPos) {
                                    "bc" -> put(s, w / 2, ht - pad * 0.7f, 'c')
                                    "tr" -> put(s, w - pad, pad, 'r')
                                    else -> put(s, w - pad, ht - pad * 0.7f, 'r')
                                }
                            }
                            if (wm.isNotEmpty()) {
                                val txt = Pdfx.encodable(bold, fill(wm))
                                // The watermark follows the page diagonal from the lower left
                                // toward the upper right: on A4, atan2(842, 595) ≈ 54.8°.
                                val ang = atan2(ht, w)
                                // The size starts at a fifth of the shorter side (119 pt on A4)
                                // and is only ever reduced from there.
                                val base = minOf(w, ht) / 5f
                                val tw = bold.getStringWidth(txt) / 1000f * base
                                // Width grows with size, so this size makes the text span 75% of
                                // the diagonal, unless that is larger than base. On A4 the
                                // diagonal is ≈ 1031 pt, so text wider than ≈ 773 pt at 119 pt
                                // shrinks. maxOf(1f, tw) avoids dividing by zero when the string
                                // is empty.
                                val size = minOf(base, hypot(w.toDouble(), ht.toDouble()).toFloat() * 0.75f * base / maxOf(1f, tw))
                                val actual = bold.getStringWidth(txt) / 1000f * size
                                // The start point moves back by half the text length along the
                                // angle and by 0.35 × size across it, which centres the rotated
                                // text on the page middle both along and across its line.
                                val cx = w / 2 - actual / 2 * cos(ang) + size * 0.35f * sin(ang)
                                val cy = ht / 2 + actual / 2 * sin(ang) + size * 0.35f * cos(ang)
                                // The nested save/restore keeps the 16% fill alpha limited to the
                                // watermark.
                                cs.saveGraphicsState()
                                cs.setGraphicsStateParameters(com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState().apply { nonStrokingAlphaConstant = 0.16f })
                                drawText(cs, bold, size, txt, cx, cy, floatArrayOf(0.85f, 0.15f, 0.15f), ang)
                                cs.restoreGraphicsState()
                            }
                            // This closes the save made right after the stream opened, which
                            // undoes the displayMatrix transform.
                            cs.restoreGraphicsState()
                        }
                        // Pdfx.markPage is called for each page that was stamped; pages before
                        // fromPage are skipped by the continue above and do not reach it.
                        Pdfx.markPage(doc, page)
                    }
                    // The lambda always returns true once every page has been processed;
                    // exceptions thrown inside it go to PageOps.custom.
                    true
                }
            }.show()
    }

    // ====================================================== Passwortschutz

    private fun protect(h: ToolHost) {
        val act = h.act
        val p1 = EditText(act).apply { hint = "Passwort"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val p2 = EditText(act).apply { hint = "Passwort wiederholen"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val cbPrint = CheckBox(act).apply { text = "Drucken erlauben"; isChecked = true }
        val cbCopy = CheckBox(act).apply { text = "Text kopieren erlauben"; isChecked = false }
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(Ui.dp(act, 20f), 0, Ui.dp(act, 20f), 0)
            addView(Ui.text(act, "Es entsteht eine geschützte Kopie (mit deinen Notizen) zum Weitergeben. Deine PDF hier bleibt ungeschützt.", 13f, Ui.MUTED))
            addView(p1); addView(p2); addView(cbPrint); addView(cbCopy) }
        val dlg = AlertDialog.Builder(act).setTitle("Mit Passwort schützen").setView(col)
            .setNegativeButton("Abbrechen", null).setPositiveButton("Weiter", null).create()
        dlg.setOnShowListener {
            // The positive button's listener is replaced after the dialog is shown, so the dialog
            // stays open while an error is displayed; it closes only through the explicit dismiss.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pw = p1.text.toString()
                when {
                    // Checks run in order: length first, then the match, so a short password never
                    // reaches the second check.
                    pw.length < 4 -> p1.error = "Mindestens 4 Zeichen."
                    pw != p2.text.toString() -> p2.error = "Stimmt nicht überein."
                    else -> {
                        dlg.dismiss()
                        val pr = Ui.Progress(act, "Geschützte Kopie wird erstellt …")
                        Store.scope.launch {
                            val outName = h.docPath.substringAfterLast('/').removeSuffix(".pdf") + " (geschützt).pdf"
                            // The share folder is deleted and recreated each time, so only the
                            // newest copy stays in the cache.
                            val shareDir = File(act.cacheDir, "share").apply { deleteRecursively(); mkdirs() }
                            val tmp = File(shareDir, "tmp.pdf"); val out = File(shareDir, outName)
                            // && short-circuits: if Burn.export fails, no encryption is attempted
                            // and ok is false.
                            val ok = Burn.export(h.docPath, tmp) && withContext(Dispatchers.IO) {
                                // Any Throwable, including out-of-memory, is reported and turns
                                // into false; the unprotected temp file is deleted in every case.
                                try {
                                    // setupTempFileOnly keeps PDFBox buffers in temp files instead
                                    // of the heap while loading the copy.
                                    PDDocument.load(tmp, com.tom_roush.pdfbox.io.MemoryUsageSetting.setupTempFileOnly()).use {
                                        val ap = AccessPermission().apply { setCanPrint(cbPrint.isChecked); setCanExtractContent(cbCopy.isChecked); setCanModify(false) }
                                        // The owner password is a fresh random UUID that is not
                                        // kept anywhere, so only the user password opens the copy,
                                        // with the chosen rights; 256-bit key length makes PDFBox
                                        // use AES-256.
                                        val spp = StandardProtectionPolicy(java.util.UUID.randomUUID().toString(), pw, ap).apply { encryptionKeyLength = 256 }
                                        it.protect(spp); it.save(out)
                                    }
                                    true
                                } catch (e: Throwable) { Crash.report("Passwortschutz", e); false } finally { tmp.delete() }
                            }
                            pr.close()
                            if (!ok) Ui.alert(act, "Nicht geschützt", "Die geschützte Kopie konnte nicht erstellt werden.")
                            else shareFile(act, out, "application/pdf", "Geschützte PDF weitergeben")
                        }
                    }
                }
            }
        }
        dlg.show()
    }

    // ====================================================== Gemeinsames

    /** Datei über den FileProvider teilen. */
    fun shareFile(a: Activity, f: File, mime: String, title: String) {
        // The file must lie in a folder that this FileProvider authority exposes, or getUriForFile
        // throws instead of returning a URI.
        val uri = FileProvider.getUriForFile(a, "de.sydaro.pdfstift.files", f)
        // The read-URI flag lets the receiving app open the content URI without its own storage
        // access; the subject is the file name without its extension.
        val send = Intent(Intent.ACTION_SEND).apply { type = mime; putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, f.nameWithoutExtension); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // If starting the chooser throws, only a toast is shown, and the file stays in the share
        // folder.
        try { a.startActivity(Intent.createChooser(send, title)) }
        catch (e: Exception) { Ui.toast(a, "Keine App zum Teilen gefunden.") }
    }

    // ====================================================== Seitendarstellung

    /** Seite [i] als weiße Bitmap rendern, mit der Skala; [maxPx] begrenzt die größere Seite. */
    fun render(ctx: Context, src: PdfSource, i: Int, maxPx: Int): Pair<Bitmap, Float> {
        val (sw, sh) = src.size(i)
        // The scale fits the longer side into maxPx but is capped at 300/72, which is 300 dpi for
        // 72-pt-per-inch PDF units. For A4 with maxPx = 2000: 2000/842 ≈ 2.375, below ≈ 4.167, so
        // s = 2.375.
        val s = minOf(maxPx / maxOf(sw, sh), 300f / 72f)
        // With that scale A4 gives 1413×2000 px; each side is at least 1 px, so a tiny page still
        // gives a valid bitmap.
        val bw = (sw * s).toInt().coerceAtLeast(1); val bh = (sh * s).toInt().coerceAtLeast(1)
        // The bitmap is filled with white first, so transparent page areas come out white rather
        // than transparent.
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The returned scale maps PDF units to bitmap pixels, so callers can convert touch points
        // back to page coordinates.
        src.render(i, bmp, 0, 0, bw, bh)
        return bmp to s
    }

    // Bei aktivierter Einstellung (Settings.redactPurge) die ungeschwärzten Fassungen
    // des Dokuments auf dem Server löschen lassen, sofern keine ungespeicherte Arbeit vorliegt.
    suspend fun purge(h: ToolHost, path: String) {
        // Nothing happens unless the setting is on, and not while PageOps still has unsynced
        // changes.
        if (!Settings.redactPurge) return
        if (PageOps.hasDirty()) return  // unfertige Arbeit: Fassungen behalten
        // The undo state for this path is dropped only when the versions it needs are purged.
        PageOps.dropUndo(path)
        try {
            // Any failure is swallowed without a message; a reply that is not JSON reads as an
            // empty object.
            val d = Api.post("purgebackup", JSONObject().put("path", path))
            // The toast appears only when the server reports at least one deleted version; zero, a
            // missing field or any exception stays silent.
            val n = d.optInt("deleted")
            if (n > 0) Ui.toast(h.act, "Die ungeschwärzten Fassungen ($n) wurden gelöscht.")
        } catch (_: Exception) { /* best effort */ }
    }
}
