/*
 * Collects the dialog-driven actions of the PDF viewer: choosing a library PDF, asking for a line
 * of text, editing tags, inserting links, images, signatures and stamps, filling form fields,
 * extracting pages, appending another PDF and sharing. Most flows chain dialogs through callbacks,
 * for example pickPdf then ask then ask, and only the last callback acts. Every annotation is
 * built as a JSONObject with an id, page, type, colour, top-left point and box size, placed around
 * DocView.viewCenter() and passed to DocView.addNew. File and network work is launched on
 * Store.scope, and the Ui.Progress shown in the foreground is closed on each path through the
 * flows that wrap their work in finally, while the image-saving overload closes it only once the
 * file is written.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tom_roush.pdfbox.cos.COSUpdateInfo
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Tools {

    // ------------------------------------------------------------------
    // Dialog-Helfer
    // ------------------------------------------------------------------

    internal fun dp(c: Context, v: Float): Int = Ui.dp(c, v)

    /** PDF-Auswahl: durchsuchbare Liste. */
    fun pickPdf(a: Activity, title: String, cb: (LibFile) -> Unit) {
        // With no cached library the picker opens with an empty list instead of failing.
        val files = Store.cachedLibrary()?.let { Store.files(it) } ?: emptyList()
        val suche = EditText(a).apply { hint = "Suchen …"; setSingleLine(true) }
        val list = ListView(a)
        // A mutable holder shared by the filter and the click handler, so a tapped position always
        // indexes the currently filtered list rather than the full one.
        val shown = Ref.ObjectRef<List<LibFile>>().apply { element = files }
        pickPdfUpd(shown, files, list, a, "")
        // The watcher gets the same holder, full list and ListView as the initial call above, so
        // later typing replaces both the holder and the adapter together.
        suche.addTextChangedListener(FileFilterWatcher(shown, files, list, a))
        val content = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 16f), dp(a, 4f), dp(a, 16f), 0)
            addView(suche); addView(list, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 420f)))
        }
        val wrapper = AlertDialog.Builder(a).setTitle(title).setView(content)
            .setNegativeButton("Abbrechen", null).create()
        // The dialog is dismissed before the callback runs, so a callback that opens the next
        // dialog does not stack it over this one.
        list.setOnItemClickListener { _, _, pos, _ -> wrapper.dismiss(); cb(shown.element[pos]) }
        wrapper.show()
    }

    /** Filtert die Liste von [pickPdf] nach dem Pfad und zeigt die Dateinamen ohne ".pdf". */
    fun pickPdfUpd(shown: Ref.ObjectRef<List<LibFile>>, files: List<LibFile>, list: ListView, a: Activity, q: String) {
        // Matching is case-insensitive and runs against the whole path, so a folder name also
        // finds its files; a blank query restores the full list.
        shown.element = if (q.isBlank()) files else files.filter { it.path.lowercase().contains(q.lowercase()) }
        // Only text1 of the two-line layout is filled; the suffix removal is case-sensitive, so
        // "X.PDF" keeps its ending.
        list.adapter = ArrayAdapter(a, android.R.layout.simple_list_item_2, android.R.id.text1,
            shown.element.map { it.name.removeSuffix(".pdf") })
    }

    /** Holt nötigenfalls eine PDF einmalig auf dieses Gerät. */
    suspend fun ensureLocal(a: Activity, f: LibFile): Boolean {
        // Already local files return at once with no progress dialog.
        if (Store.hasLocal(f.path)) return true
        val p = Ui.Progress(a, "„${f.name.removeSuffix(".pdf")}“ wird geladen …")
        return try {
            // Progress values arrive off the UI thread and are forwarded to it; the file is only
            // marked local after the download finished without throwing, storing the library's
            // mtime and size.
            try { Api.download(f.path, Store.pdfFile(f.path)) { d, t -> a.runOnUiThread { p.set(d, t) } }
                Store.markLocal(f.path, f.mtime, f.size); true }
            catch (e: Exception) { Ui.toast(a, "Laden fehlgeschlagen – Internet nötig."); false }
        } finally { p.close() }
    }

    /** Einfache Frage mit einem Textfeld. */
    fun ask(a: Activity, title: String, hint: String, value: String, ok: String,
            number: Boolean = false, cb: (String) -> Unit) {
        // In number mode the keyboard is limited to digits; selectAll lets the first keystroke
        // replace the prefilled value.
        val feld = EditText(a).apply { this.hint = hint; setText(value); setSingleLine(true)
            if (number) inputType = InputType.TYPE_CLASS_NUMBER; selectAll() }
        val box = LinearLayout(a).apply { setPadding(dp(a, 20f), dp(a, 8f), dp(a, 20f), 0); addView(feld, Ui.lp()) }
        // The callback fires only for the positive button; cancelling produces no call at all.
        AlertDialog.Builder(a).setTitle(title).setView(box)
            .setPositiveButton(ok) { _, _ -> cb(feld.text.toString()) }
            .setNegativeButton("Abbrechen", null).show()
        feld.requestFocus()
    }

    // ------------------------------------------------------------------
    // Schlagwörter
    // ------------------------------------------------------------------

    /** Bestehende Schlagwörter werden als Hinweis gezeigt. */
    fun editTags(a: Activity, path: String, done: () -> Unit = {}) {
        val known = Meta.allTags().map { it.first }
        // At most the first 12 known tags are listed, e.g. 20 known tags show only 12 in the hint.
        val hint = "durch Komma getrennt" + if (known.isNotEmpty())
            " – bisher: " + known.take(12).joinToString(", ") else ""
        // The field is prefilled with the current tags joined by ", ", so saving unchanged text
        // keeps them as they are.
        ask(a, "Schlagwörter", hint, Meta.tags(path).joinToString(", "),
            "Speichern", cb = { txt ->
                Store.scope.launch {
                    saveTagsAndToast(path, txt, a, done)
                }
            })
    }

    // ------------------------------------------------------------------
    // Querverweise: eine Text-Annotation mit Sprungziel
    // ------------------------------------------------------------------

    /** Fügt einen Querverweis in der Mitte der Ansicht ein. */
    fun insertLink(a: Activity, view: DocView) {
        pickPdf(a, "Verknüpfung zu …") { target ->
            ask(a, "Seite", "Seitenzahl in „${target.name.removeSuffix(".pdf")}“", "1",
                "Weiter", number = true) { sp ->
                val seite = (sp.toIntOrNull() ?: 1).coerceAtLeast(1)
                ask(a, "Beschriftung", "so erscheint die Verknüpfung",
                    "→ ${target.name.removeSuffix(".pdf")}, S. $seite", "Einfügen") { txt ->
                    if (txt.isBlank()) return@ask
                    // The link text is centred horizontally on the view centre; the y value is the
                    // centre itself.
                    val (pg, cx, cy) = view.viewCenter()
                    val paint = Paint().apply { textSize = 14f }
                    val bw = paint.measureText(txt)
                    // bh is 14 × 1.1 = 15.4, a line height estimated from the font size instead of
                    // measured.
                    val ann = JSONObject().put("id", Store.uid()).put("p", pg).put("t", "txt")
                        .put("c", "#1E4FB8").put("fs", 14f)
                        .put("pts", JSONArray(listOf(round2(cx - bw / 2), round2(cy))))
                        .put("text", txt).put("bw", round2(bw)).put("bh", round2(14f * 1.1f))
                        .put("ln", JSONObject().put("path", target.path).put("pg", seite - 1))
                    view.addNew(ann)
                    Ui.toast(a, "Verknüpfung eingefügt – mit dem Finger antippen springt zum Ziel, mit dem Lasso verschieben.", true)
                }
            }
        }
    }

    /**
     * Rounds to two decimals, e.g. 12.3456 becomes 1234.56, then 1235, then 12.35, keeping the
     * JSON short.
     */
    private fun round2(x: Float): Double = (x * 100).roundToInt() / 100.0

    /** „Wird verlinkt aus …" — wer von woanders hierher springt. */
    fun backlinks(a: Activity, path: String, open: (String, Int) -> Unit) {
        Store.scope.launch {
            // Delegates to a suspending overload of the same name that takes the path first.
            backlinks(path, a, open)
        }
    }

    // ------------------------------------------------------------------
    // Bilder
    // ------------------------------------------------------------------

    /**
     * Speichert ein Bild ab und übergibt Dateinamen und Maße an [place] —
     * wo es dann platziert wird, entscheidet der jeweilige Aufrufer.
     */
    fun addImage(a: Activity, bmp: Bitmap, png: Boolean = false, place: (name: String, bw: Float, bh: Float) -> Unit) {
        val p = Ui.Progress(a, "Bild wird eingefügt …")
        Store.scope.launch {
                // The extension follows the chosen format: PNG at quality 100, otherwise JPEG at
                // 85.
                val name = Store.uid() + (if (png) ".png" else ".jpg")
                // Images live under filesDir/images; the folder is created on first use.
                val f = File(a.filesDir, "images/$name").apply { parentFile?.mkdirs() }
                f.outputStream().use { bmp.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, if (png) 100 else 85, it) }
                p.close()
                // Width and height are the bitmap's pixel size, not a page size; the caller scales
                // them.
                place(name, bmp.width.toFloat(), bmp.height.toFloat())
        }
    }

    /** Setzt ein Bild mittig in die Ansicht, [widthFrac] gibt die Breite relativ zur Seitenbreite an. */
    fun addImage(a: Activity, view: DocView, bmp: Bitmap, png: Boolean = false, widthFrac: Float = 0.5f) {
        // Through the server (imgput, AddImage.kt), so the image reaches the other devices and the burn-in.
        val pr = Ui.Progress(a, "Bild wird eingefügt …")
        Store.scope.launch { de.sydaro.pdfstift.addImage(png, { src, w, h ->
            val (pg, cx, cy) = view.viewCenter()
            // The image width is a fraction of the page width in points, e.g. 595 × 0.28 = 166.6.
            val bw = view.pageWidthPt(pg) * widthFrac
            // Keeps the aspect ratio: an 800×400 image at width 166.6 gets height 83.3.
            val bh = h * bw / w
            // Unlike text, the image is centred both ways, so its top-left point is half the box
            // up and left of the centre.
            val ann = JSONObject().put("id", Store.uid()).put("p", pg).put("t", "img")
                .put("c", "#000000").put("src", src)
                .put("pts", JSONArray(listOf(round2(cx - bw / 2), round2(cy - bh / 2))))
                .put("bw", round2(bw)).put("bh", round2(bh))
            view.addNew(ann)
        }, a, pr, bmp) }
    }

    // ------------------------------------------------------------------
    // Bild einfügen: Foto aufnehmen ODER aus der Galerie wählen
    // ------------------------------------------------------------------

    /** Fragt, ob Kamera oder Galerie genutzt werden soll. */
    fun photoChoice(a: Activity, camera: () -> Unit, gallery: () -> Unit) {
        AlertDialog.Builder(a).setTitle("Bild einfügen")
            .setItems(arrayOf("📷  Foto aufnehmen", "🖼  Bild aus der Galerie")) { _, i ->
                if (i == 0) camera() else gallery()
            }.show()
    }

    // ------------------------------------------------------------------
    // Unterschrift: auf dem Bildschirm zeichnen, dann als Bild einsetzen
    // ------------------------------------------------------------------

    /** Die Unterschrift wird einmal angelegt und danach immer wieder eingesetzt. */
    fun signature(a: Activity, view: DocView) {
        val f = File(a.filesDir, "unterschrift.png")
        // A stored signature is offered for reuse; otherwise drawing starts directly.
        if (f.isFile) {
            AlertDialog.Builder(a).setTitle("Unterschrift")
                .setMessage("Gespeicherte Unterschrift einfügen?")
                .setPositiveButton("Einfügen") { _, _ ->
                    BitmapFactory.decodeFile(f.path)?.let { addImage(a, view, it, png = true, widthFrac = 0.28f) }
                }
                .setNeutralButton("Neu zeichnen") { _, _ -> drawSignature(a, view, f) }
                .setNegativeButton("Abbrechen", null).show()
        } else drawSignature(a, view, f)
    }

    private fun drawSignature(a: Activity, dv: DocView, f: File) {
        val pad = SigPad(a)
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(a, 16f), dp(a, 8f), dp(a, 16f), 0)
            addView(Ui.text(a, "Mit dem Stift unterschreiben:", 14f, Color.parseColor("#6B7280")))
            addView(pad, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 220f)))
        }
        AlertDialog.Builder(a).setTitle("Unterschrift").setView(box)
            .setPositiveButton("Übernehmen") { _, _ ->
                val bmp = pad.export() ?: return@setPositiveButton
                // Overwrites the stored signature, so the next call to signature offers this one.
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                addImage(a, dv, bmp, png = true, widthFrac = 0.28f)
            }
            .setNeutralButton("Löschen") { _, _ ->  }
            .setNegativeButton("Abbrechen", null).show()
    }

    /** Einfaches Zeichenfeld mit tiefblauem Strich. */
    class SigPad(ctx: Context) : android.view.View(ctx) {
        private val path = android.graphics.Path()
        /**
         * The stroke width scales with screen density, e.g. 3.2 × 2.0 = 6.4 px on a density-2
         * screen.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 3.2f * ctx.resources.displayMetrics.density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            color = Color.parseColor("#14257A")
        }
        /**
         * The bounds start inverted (min at MAX_VALUE, max at 0) so the first touch sets them.
         */
        private var minX = Float.MAX_VALUE; private var minY = Float.MAX_VALUE
        private var maxX = 0f; private var maxY = 0f
        init { setBackgroundColor(0xFFF4F6FA.toInt()) }
        override fun onDraw(c: Canvas) { c.drawPath(path, paint) }
        @Suppress("ClickableViewAccessibility")
        override fun onTouchEvent(e: android.view.MotionEvent): Boolean {
            when (e.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> path.moveTo(e.x, e.y)
                android.view.MotionEvent.ACTION_MOVE -> {
                    // Batched historical samples are added before the current point, so fast
                    // strokes stay smooth instead of cutting corners.
                    for (i in 0 until e.historySize) path.lineTo(e.getHistoricalX(i), e.getHistoricalY(i))
                    path.lineTo(e.x, e.y)
                }
            }
            // Bounds are updated from the current event position of every touch action.
            minX = minOf(minX, e.x); minY = minOf(minY, e.y); maxX = maxOf(maxX, e.x); maxY = maxOf(maxY, e.y)
            // Stops a scrolling parent from taking over the gesture, and returning true keeps the
            // following move events coming here.
            parent?.requestDisallowInterceptTouchEvent(true); invalidate(); return true
        }
        /** Schneidet auf den tatsächlich bemalten Bereich zu, damit das Bild schlank bleibt. */
        fun export(): Bitmap? {
            // Returns null when no horizontal extent was drawn, e.g. a single tap leaves minX
            // equal to maxX.
            if (maxX <= minX) return null
            // Twice the stroke width is added on each side so round caps are not clipped.
            val pad = paint.strokeWidth * 2
            val l = (minX - pad).coerceAtLeast(0f); val t = (minY - pad).coerceAtLeast(0f)
            // With minX 100, maxX 300, pad 12.8 and width 400, the crop runs from 87.2 to 312.8,
            // giving a bitmap 226 px wide.
            val r = (maxX + pad).coerceAtMost(width.toFloat()); val b = (maxY + pad).coerceAtMost(height.toFloat())
            // Each side is at least 1 px, because createBitmap rejects a zero size.
            val bmp = Bitmap.createBitmap((r - l).roundToInt().coerceAtLeast(1),
                (b - t).roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // Shifting the canvas by the crop origin redraws the path into the smaller bitmap at
            // the right place.
            val c = Canvas(bmp); c.translate(-l, -t); c.drawPath(path, paint)
            return bmp
        }
    }

    // ------------------------------------------------------------------
    // Stempel: kräftige Schriftzüge als fertige Text-Annotation
    // ------------------------------------------------------------------

    /** Vorgaben, die mit einem Tipp eingesetzt werden können. */
    fun stamp(a: Activity, view: DocView) {
        // Today's date as dd.MM.yyyy, used both as a stamp item and as a suffix.
        val heute = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.GERMANY).format(java.util.Date())
        val items = listOf(
            "ERLEDIGT" to "#13804A", "WICHTIG" to "#D6262B", "PRÜFEN" to "#E07B00",
            "ENTWURF" to "#6B7280", "GENEHMIGT" to "#13804A", "KLAUSURRELEVANT" to "#D6262B",
            "Datum: $heute" to "#1E2F6E", "Eigener Text …" to "#1E2F6E")
        AlertDialog.Builder(a).setTitle("Stempel")
            .setItems(items.map { it.first }.toTypedArray()) { _, i ->
                val (txt, farbe) = items[i]
                // The last item is the custom-text entry, so it must stay last in the list above.
                if (i == items.size - 1)
                    ask(a, "Eigener Stempel", "Text", "", "Einfügen") { w ->
                        if (w.isNotBlank()) putStamp(view, w.uppercase(java.util.Locale.GERMANY), farbe, heute)
                    }
                else putStamp(view, txt, farbe, if (txt.startsWith("Datum")) null else heute)
            }.show()
    }

    private fun putStamp(dv: DocView, raw: String, color: String, datum: String?) {
        // Preset and custom stamps read like "WICHTIG · 05.03.2024".
        val text = if (datum != null) "$raw · $datum" else raw
        val fs = 16f
        val paint = Paint().apply { textSize = fs; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
        // The box width comes from measuring the bold font; height is 16 × 1.1 = 17.6.
        val w = paint.measureText(text); val h = fs * 1.1f
        val (pg, cx, cy) = dv.viewCenter()
        // The text colour is also stored under "bo", with white under "bg".
        val ann = JSONObject().put("id", Store.uid()).put("p", pg).put("t", "txt")
            .put("c", color).put("fs", fs).put("b", 1)
            .put("pts", JSONArray(listOf(round2(cx - w / 2), round2(cy))))
            .put("text", text).put("bw", round2(w)).put("bh", round2(h))
            .put("bo", color).put("bg", "#FFFFFF")
        dv.addNew(ann)
    }

    // ------------------------------------------------------------------
    // Formularfelder ausfüllen
    // ------------------------------------------------------------------

    /** Bietet die Felder eines AcroForm-Formulars an und schreibt Eingaben in die Datei. */
    fun forms(a: Activity, path: String, reload: () -> Unit) {
        val p = Ui.Progress(a, "Formularfelder werden gelesen …")
        Store.scope.launch {
                val file = Store.pdfFile(path)
                // A load or parse error is treated like having no fields, so the user sees the
                // same message.
                val fields = try {
                    withContext(Dispatchers.IO) {
                        // The bytes are read into memory first, so the document is not reading
                        // from the file that is later written.
                        PDDocument.load(file.readBytes()).use { doc ->
                            doc.documentCatalog?.acroForm?.fieldTree
                                ?.filterIsInstance<PDTerminalField>()
                                ?.map { it.fullyQualifiedName to (it.valueAsString ?: "") }
                                ?: emptyList()
                        }
                    }
                } catch (e: Exception) { emptyList() }
                p.close()
                if (fields.isEmpty()) {
                    Ui.toast(a, "Keine ausfüllbaren Formularfelder gefunden.")
                    return@launch
                }
                val box = LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(a, 20f), dp(a, 8f), dp(a, 20f), 0)
                }
                // The name list keeps field order, so each editor stays paired with its field
                // name.
                val editors = fields.map { (name, value) ->
                    box.addView(TextView(a).apply { text = name; textSize = 12f; maxLines = 1
                        setTextColor(Ui.MUTED) })
                    val e = EditText(a).apply { setText(value); setSingleLine(true) }
                    box.addView(e, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    name to e
                }
                // Wrapped in a ScrollView because forms with many fields would not fit in the
                // dialog.
                val scroll = android.widget.ScrollView(a).apply { addView(box) }
                AlertDialog.Builder(a).setTitle("Formularfelder ausfüllen").setView(scroll)
                    .setPositiveButton("Speichern") { _, _ ->
                        val werte = editors.associate { it.first to it.second.text.toString() }
                        Store.scope.launch {
                                try {
                                    withContext(Dispatchers.IO) {
                                        // The file is loaded again for saving instead of reusing
                                        // the earlier document, which was closed after reading.
                                        PDDocument.load(file.readBytes()).use { doc ->
                                            val form = doc.documentCatalog?.acroForm
                                            if (form != null) {
                                                for (f in form.fieldTree.filterIsInstance<PDTerminalField>()) {
                                                    // Fields whose name has no entry in the map are left
                                                    // untouched.
                                                    val w = werte[f.fullyQualifiedName] ?: continue
                                                    f.setValue(w)
                                                    // Each changed field's underlying object is flagged
                                                    // as updated.
                                                    mark(f.cosObject)
                                                }
                                                // Nothing is written when the file has no form.
                                                doc.save(file)
                                            }
                                        }
                                    }
                                    // Success is reported and reload runs only after the write
                                    // completed; any exception shows the failure toast instead.
                                    Ui.toast(a, "Formulardaten gespeichert.", true); reload()
                                }
                                catch (e: Exception) { Ui.toast(a, "Speichern fehlgeschlagen.") }
                            }
                    }
                    .setNegativeButton("Abbrechen", null).show()
        }
    }

    /** Markiert ein geändertes PDF-Objekt für das Speichern. */
    internal fun mark(o: Any?) {
        (o as? COSUpdateInfo)?.setNeedToBeUpdated(true)
    }

    // ------------------------------------------------------------------
    // Seite extrahieren
    // ------------------------------------------------------------------

    /** Erzeugt aus dem gewählten Bereich eine NEUE PDF und legt sie im aktuellen Ordner ab. */
    fun extract(a: Activity, path: String, pageCount: Int, current: Int, done: () -> Unit) {
        ask(a, "Seiten als neue PDF", "z. B. 3-7 oder 1,4,9 (insgesamt $pageCount Seiten)",
            "${current + 1}", "Weiter") { spec ->
            val pages = parsePages(spec, pageCount)
            if (pages.isEmpty()) { Ui.toast(a, "Keine gültigen Seitenzahlen."); return@ask }
            val base = path.substringAfterLast('/').removeSuffix(".pdf")
            // The spec as typed becomes part of the default name, e.g. "Skript (S. 3-7)".
            ask(a, "Name der neuen PDF", "Dateiname", "$base (S. ${spec.trim()})", "Erstellen") { name ->
                val p = Ui.Progress(a, "Neue PDF wird erstellt …")
                Store.scope.launch {
                        try {
                            val loc = Store.pdfFile(path)
                            // Downloads without progress updates if the source is not on this
                            // device.
                            if (!Store.hasLocal(path)) Api.download(path, loc) { _, _ -> }
                            val folder = path.substringBeforeLast('/', "")
                            // The new PDF goes into the source's folder, or the library root when
                            // the path has no slash.
                            val newPath = if (folder.isEmpty()) "$name.pdf" else "$folder/$name.pdf"
                            val out = Store.pdfFile(newPath).apply { parentFile?.mkdirs() }
                            withContext(Dispatchers.IO) {
                                PDDocument.load(loc).use { doc ->
                                    for (i in doc.pages.count - 1 downTo 0) if (i !in pages) doc.removePage(i)
                                    // Loads from the source file but saves to a different file, so
                                    // the source is not overwritten.
                                    doc.save(out)
                                }
                            }
                            Ui.toast(a, "Neue PDF erstellt (${pages.size} Seiten).", true); done()
                        } catch (e: Exception) { Ui.toast(a, "Erstellen fehlgeschlagen.") }
                        finally { p.close() }
                    }
            }
        }
    }

    /** „1-3, 7, 9-12" → gültige, nullbasierte Seitennummern. */
    fun parsePages(spec: String, n: Int): List<Int> {
        // A LinkedHashSet drops duplicates while keeping first-seen order.
        val out = linkedSetOf<Int>()
        // Commas, semicolons and spaces all separate parts; empty parts are skipped.
        for (part in spec.split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }) {
            val r = part.split('-', '–')
            // Parts whose start is not a number are skipped, including "-3".
            val a = r[0].toIntOrNull() ?: continue
            // An open or invalid end runs to the last page: with n = 10, "8-" means 8 to 10.
            val b = if (r.size > 1) r[1].toIntOrNull() ?: n else a
            // Reversed ranges work, and out-of-range pages are dropped: with n = 10, "9-12" gives
            // 0-based 8 and 9.
            for (p in minOf(a, b)..maxOf(a, b)) if (p in 1..n) out.add(p - 1)
        }
        return out.toList()
    }

    // ------------------------------------------------------------------
    // PDFs an das Ende anhängen (anderes Dokument hinten dran)
    // ------------------------------------------------------------------

    fun append(a: Activity, path: String, reload: () -> Unit) {
        pickPdf(a, "Welche PDF hinten anhängen?") { andere ->
            if (andere.path == path) { Ui.toast(a, "Bitte eine andere PDF wählen."); return@pickPdf }
            Store.scope.launch {
                    val loc = Store.pdfFile(path); val extra = Store.pdfFile(andere.path)
                    try {
                        // Both files are fetched if needed, with no progress shown.
                        if (!Store.hasLocal(path)) Api.download(path, loc) { _, _ -> }
                        if (!Store.hasLocal(andere.path)) Api.download(andere.path, extra) { _, _ -> }
                        withContext(Dispatchers.IO) {
                            // The target is read into memory because the merged result is saved
                            // back over that same file.
                            PDDocument.load(loc.readBytes()).use { doc ->
                                PDDocument.load(extra).use { src -> PDFMergerUtility().appendDocument(doc, src) }
                                doc.save(loc)
                            }
                        }
                    } catch (e: Exception) { Ui.toast(a, "Anhängen fehlgeschlagen."); return@launch }
                // Reload runs only on success; the catch leaves the coroutine before it.
                reload()
            }
        }
    }

    // ------------------------------------------------------------------
    // PDF mit Notizen teilen
    // ------------------------------------------------------------------

    /** Erzeugt eine Kopie mit eingebrannten Notizen zum Teilen. */
    fun share(a: Activity, path: String) {
        val name = path.substringAfterLast('/')
        // Ensures the shared name ends in .pdf, e.g. "Ordner/Skript" becomes "Skript.pdf"; a name
        // already ending in ".PDF" is kept as it is.
        val außen = if (name.lowercase().endsWith(".pdf")) name else "$name.pdf"
        val prog = Ui.Progress(a, "PDF mit Notizen wird vorbereitet …")
        Store.scope.launch {
                // The progress dialog is closed whether sharing succeeds or throws.
                try { shareNote(path, a, außen, prog) }
                finally { prog.close() }
            }
    }
}
