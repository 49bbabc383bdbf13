package de.sydaro.pdfstift

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.print.PrintManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.text.PDFTextStripper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/** Eine Vorlage im Auswahldialog: die Id ihres Radioknopfs, ihre Art und ihr Titel. */
class BoardItem(val id: Int, val kind: String, val title: String)

/** Stand des Vorlagendialogs: die gewählte Vorlagenart. */
class FormStat(val kind: String)

/**
 * Notizbücher (Notizbuch › Abschnitt › Seiten): Liste, Vorlagen, offline angelegte Seiten,
 * Bausteine für die Notizseite, Suche, Verknüpfungen, PDF-Seiten als Bilder, Export und Druck.
 */
object Notebook {
    private const val NB = "@nb/"

    /** Ein hochgeladenes Seitenbild mit der PDF-Seite, aus der es stammt. */
    data class Img(val src: String, val w: Double, val h: Double, val path: String, val pg: Int)

    /** Vorlagen: Art, Titel (zugleich Vorgabe für den Seitennamen), Hintergrund. */
    val TEMPLATES = listOf(
        Triple("leer", "Leere Seite", "dots"),
        Triple("liniert", "Linierte Seite", "lines"),
        Triple("kariert", "Karierte Seite", "grid"),
        Triple("cornell", "Cornell-Notizen", "plain"),
        Triple("besprechung", "Besprechung", "lines"),
        Triple("vorlesung", "Vorlesung", "dots"),
    )

    private var filesDir: File? = null
    private fun cacheFile(ctx: Context) = File(ctx.filesDir, "boards.json").also { filesDir = ctx.filesDir }
    private fun r2(v: Double) = (v * 100).roundToInt() / 100.0

    // ---- Liste der Notizbücher -------------------------------------------------------

    /** Notizbücher vom Server, zwischengespeichert; ohne Verbindung die gemerkte Liste. */
    suspend fun books(ctx: Context): JSONArray {
        val b = try { Api.get("boards").optJSONArray("books") ?: JSONArray() }
        catch (e: Exception) { return cachedBooks(ctx) }
        withPending(b)
        try { cacheFile(ctx).writeText(b.toString()) } catch (_: Exception) {}
        return b
    }

    fun cachedBooks(ctx: Context): JSONArray =
        try { JSONArray(cacheFile(ctx).readText()) } catch (_: Exception) { JSONArray() }

    private fun objs(a: JSONArray?) = if (a == null) emptyList() else (0 until a.length()).map { a.getJSONObject(it) }

    // ---- offline angelegte Seiten ----------------------------------------------------

    private fun pending(): JSONArray =
        try { JSONArray(Store.prefs().getString("nbPending", "[]")) } catch (_: Exception) { JSONArray() }
    private fun savePending(a: JSONArray) = Store.prefs().edit().putString("nbPending", a.toString()).apply()

    /** Trägt noch nicht angelegte Seiten in eine Bücherliste ein (Buch und Abschnitt notfalls neu). */
    private fun withPending(books: JSONArray) {
        for (e in objs(pending())) {
            val bk = objs(books).firstOrNull { it.optString("name") == e.optString("nb") }
                ?: JSONObject().put("name", e.optString("nb")).put("sections", JSONArray()).also { books.put(it) }
            val secs = bk.optJSONArray("sections") ?: JSONArray().also { bk.put("sections", it) }
            val sc = objs(secs).firstOrNull { it.optString("name") == e.optString("sec") }
                ?: JSONObject().put("name", e.optString("sec")).put("pages", JSONArray()).also { secs.put(it) }
            val pages = sc.optJSONArray("pages") ?: JSONArray().also { sc.put("pages", it) }
            if (objs(pages).none { it.optString("path") == e.optString("path") })
                pages.put(JSONObject().put("path", e.optString("path")).put("title", e.optString("title"))
                    .put("mtime", e.optLong("t")).put("pending", true))
        }
    }

    /** Seite ohne Netz vormerken; sie erscheint sofort in der Liste und wird später angelegt. */
    fun addPendingPage(ctx: Context, nb: String, sec: String, title: String, bg: String): String {
        val books = cachedBooks(ctx)
        val taken = objs(books).flatMap { b -> objs(b.optJSONArray("sections")).flatMap { s ->
            objs(s.optJSONArray("pages")).map { it.optString("path") } } }.toSet() +
            objs(pending()).map { it.optString("path") }
        // Dateiname wie der Titel, ohne Zeichen, die in Pfaden stören
        val base = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ").trim().trimStart('.').take(80).ifBlank { "Seite" }
        var file = base; var i = 2
        while ("$NB$nb/$sec/$file" in taken) file = "$base (${i++})"
        val path = "$NB$nb/$sec/$file"
        val list = pending().put(JSONObject().put("path", path).put("nb", nb).put("sec", sec)
            .put("title", title).put("bg", bg).put("file", file).put("t", System.currentTimeMillis() / 1000))
        savePending(list)
        withPending(books)
        try { cacheFile(ctx).writeText(books.toString()) } catch (_: Exception) {}
        return path
    }

    /** Vorgemerkte Seiten auf dem Server anlegen (vor dem Senden der Notizen).
     *  Ohne Verbindung wirft es, damit die Notizen dieser Seiten noch warten. */
    suspend fun createPending() {
        for (e in objs(pending())) {
            val old = e.getString("path")
            val r = try {
                Api.post("nbnew", JSONObject().put("kind", "page").put("nb", e.optString("nb"))
                    .put("sec", e.optString("sec")).put("title", e.optString("title"))
                    .put("bg", e.optString("bg")).put("file", e.optString("file")))
            } catch (x: Api.ApiError) {
                // Der Server lehnt diese Seite ab: sie wird verworfen. Abgemeldet: später erneut.
                if (x.code == 401) throw x
                null
            }
            val neu = r?.optString("path").orEmpty()
            if (neu.isNotEmpty() && neu != old) relocate(old, neu)
            val rest = JSONArray(); objs(pending()).filter { it.optString("path") != old }.forEach { rest.put(it) }
            savePending(rest)
        }
    }

    /** Der Server hat die Seite unter einem anderen Pfad angelegt: Notizen und Ansicht ziehen mit. */
    private fun relocate(old: String, neu: String) {
        val strokes = Store.doc(old).strokes.values.toList()
        if (strokes.isNotEmpty()) {
            Store.addStrokes(neu, strokes.map { JSONObject(it.toString()) })
            Store.deleteStrokes(old, strokes.map { it.getString("id") })
        }
        val pr = Store.prefs(); val ed = pr.edit()
        for (k in listOf("cam:", "bg:")) pr.getString(k + old, null)?.let { ed.putString(k + neu, it).remove(k + old) }
        ed.apply()
        filesDir?.let { d -> val f = File(d, "boards.json")
            try { if (f.isFile) f.writeText(f.readText().replace(JSONObject.quote(old), JSONObject.quote(neu))) } catch (_: Exception) {} }
    }

    // ---- Vorlagen -----------------------------------------------------------------------

    /** Vorlage wählen; [forPage] fragt dazu den Titel einer neuen Seite ab, sonst gilt der Tipp sofort. */
    fun templateDialog(a: Activity, forPage: Boolean, cb: (kind: String, title: String) -> Unit) {
        val choices = if (forPage) TEMPLATES else TEMPLATES.filter { template(it.first, 0.0, 0.0, "").isNotEmpty() }
        val items = choices.map { BoardItem(View.generateViewId(), it.first, it.second) }
        val state = Ref.ObjectRef<FormStat>().apply { element = FormStat(items[0].kind) }
        val own = Ref.BooleanRef()
        val title = EditText(a).apply { hint = "Titel der Seite"; isSingleLine = true; setText(items[0].title) }
        title.addTextChangedListener(TemplateTextWatcher(title, own))
        val group = RadioGroup(a)
        items.forEach { group.addView(RadioButton(a).apply { id = it.id; text = it.title }) }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(a, 20f), Ui.dp(a, 8f), Ui.dp(a, 20f), 0)
            if (forPage) addView(title, Ui.lp())
            addView(group, Ui.lp())
        }
        val dlg = AlertDialog.Builder(a).setTitle(if (forPage) "Neue Seite" else "Vorlage einfügen")
            .setView(ScrollView(a).apply { addView(box) })
            .apply { if (forPage) setPositiveButton("Anlegen") { _, _ -> cb(state.element.kind, title.text.toString().trim()) } }
            .setNegativeButton("Abbrechen", null).create()
        if (forPage) group.check(items[0].id)
        group.setOnCheckedChangeListener(NotebookRadioListener(state, items, forPage, own, title) {
            dlg.dismiss(); cb(state.element.kind, "") })
        dlg.show()
    }

    /** Radiowahl im Vorlagendialog: merkt die Art; mit Titelfeld folgt der Titel der Vorlage,
     *  solange nichts Eigenes getippt wurde, sonst ist die Wahl sofort fertig. */
    fun onRadioChecked(state: Ref.ObjectRef<FormStat>, items: List<BoardItem>, forPage: Boolean, own: Ref.BooleanRef,
                       text: EditText, done: () -> Unit, group: RadioGroup, i: Int) {
        val item = items.firstOrNull { it.id == i } ?: return
        state.element = FormStat(item.kind)
        if (!forPage) { done(); return }
        if (!own.element) { text.setText(item.title); own.element = false }
    }

    /** Die Striche einer Vorlage, oben links bei (ox, oy); leere Arten liefern nichts. */
    fun template(kind: String, ox: Double, oy: Double, title: String): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        val grey = "#9AA3B5"; val navy = "#1E2F6E"; val ink = "#1B1F29"
        fun line(x0: Double, y0: Double, x1: Double, y1: Double) {
            out += JSONObject().put("id", Store.uid()).put("p", 0).put("t", "sh").put("k", "line").put("c", grey).put("w", 1.2)
                .put("pts", JSONArray(listOf(0.0, 0.0, x1 - x0, y1 - y0)))
                .put("o", JSONArray(listOf(ox + x0, oy + y0))).put("z", 1.0)
        }
        fun text(s: String, x: Double, y: Double, fs: Float = 16f, bold: Boolean = true, c: String = navy) {
            out += txt(s, fs, c, bold, ox + x, oy + y)
        }
        fun head(fallback: String) {
            text(title.ifBlank { fallback }, 0.0, 0.0, 26f, true, ink)
            text("Datum: " + SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date()), 620.0, 10.0, 14f, false, grey)
            line(0.0, 48.0, 800.0, 48.0)
        }
        when (kind) {
            "cornell" -> {
                head("Cornell-Notizen")
                text("Stichworte / Fragen", 0.0, 62.0); text("Notizen", 250.0, 62.0)
                line(230.0, 48.0, 230.0, 900.0); line(0.0, 900.0, 800.0, 900.0)
                text("Zusammenfassung", 0.0, 914.0)
            }
            "besprechung" -> {
                head("Besprechung")
                text("Teilnehmende:", 0.0, 62.0)
                text("Themen", 0.0, 140.0); line(0.0, 164.0, 800.0, 164.0)
                text("Beschlüsse", 0.0, 420.0); line(0.0, 444.0, 800.0, 444.0)
                text("Aufgaben – wer, was, bis wann", 0.0, 640.0); line(0.0, 664.0, 800.0, 664.0)
            }
            "vorlesung" -> {
                head("Vorlesung")
                text("Thema:", 0.0, 62.0)
                text("Kernaussagen", 0.0, 140.0); line(0.0, 164.0, 800.0, 164.0)
                text("Offene Fragen", 0.0, 620.0); line(0.0, 644.0, 800.0, 644.0)
                text("Zum Nacharbeiten", 0.0, 800.0); line(0.0, 824.0, 800.0, 824.0)
            }
        }
        return out
    }

    // ---- Bausteine für die Notizseite ------------------------------------------------

    /** Ein Textfeld bei (x, y) mit berechneter Größe (bw/bh). */
    fun txt(text: String, fs: Float, c: String, bold: Boolean, x: Double, y: Double): JSONObject =
        TextStyle(text, fs, c, bold, false, "", "").applyTo(JSONObject().put("id", Store.uid()).put("p", 0)
            .put("pts", JSONArray(listOf(0.0, 0.0))).put("o", JSONArray(listOf(x, y))).put("z", 1.0))

    /** Textbausteine: Text, Farbe, fett. */
    fun snippets(): List<Triple<String, String, Boolean>> = listOf(
        Triple("Wichtig!", "#D6262B", true),
        Triple("Frage:", "#1E4FB8", true),
        Triple("Definition:", "#1B1F29", true),
        Triple("Beispiel:", "#2B8A3E", false),
        Triple("Merke:", "#7048E8", true),
        Triple("Prüfungsrelevant", "#D6262B", true),
        Triple("Aufgabe:", "#E8590C", true),
        Triple("Zusammenfassung", "#1B1F29", true),
    )

    /** Box eines Strichs in Weltkoordinaten: [x0, y0, x1, y1]. */
    fun wbox(s: JSONObject): DoubleArray {
        val o = s.optJSONArray("o")
        val has = o != null && o.length() == 2
        val ox = if (has) o!!.optDouble(0) else 0.0; val oy = if (has) o!!.optDouble(1) else 0.0
        val z = if (has) s.optDouble("z", 1.0) else 1.0
        val b = Ink.bounds(s)
        return doubleArrayOf(ox + b.left / z, oy + b.top / z, ox + b.right / z, oy + b.bottom / z)
    }

    // ---- Suche -----------------------------------------------------------------------

    private val slides = HashMap<String, String>()   // "Pfad|Seite" → Text der übernommenen Folie
    private fun slideKey(path: String, pg: Int) = "$path|$pg"

    /** Holt den Text der PDF-Seiten, aus denen die Bilder der Seite stammen: aus der Kopie
     *  auf dem Tablet, sonst vom Server; ohne beides bleibt nur der getippte Text. */
    suspend fun slideTexts(strokes: List<JSONObject>) {
        val refs = strokes.filter { it.optString("t") == "img" }.mapNotNull { it.optJSONObject("ln") }
            .map { it.optString("path") to it.optInt("pg") }
            .filter { !it.first.startsWith(NB) && slideKey(it.first, it.second) !in slides }.distinct()
        if (refs.isEmpty()) return
        val found = HashMap<String, String>()
        val missing = ArrayList<Pair<String, Int>>()
        withContext(Dispatchers.IO) {
            for ((path, list) in refs.groupBy { it.first }) {
                val f = Store.pdfFile(path)
                if (!f.isFile) { missing += list; continue }
                try {
                    PDDocument.load(f).use { d ->
                        for ((_, pg) in list) found[slideKey(path, pg)] =
                            PDFTextStripper().apply { startPage = pg + 1; endPage = pg + 1 }.getText(d)
                    }
                } catch (_: Exception) { missing += list }
            }
        }
        slides.putAll(found)
        if (missing.isEmpty()) return
        try {
            val j = Api.post("pgtext", JSONObject().put("refs",
                JSONArray(missing.map { JSONObject().put("path", it.first).put("pg", it.second) })))
            val t = j.optJSONArray("texts") ?: return
            missing.forEachIndexed { i, r -> slides[slideKey(r.first, r.second)] = t.optString(i) }
        } catch (_: Exception) {}
    }

    /** Textfelder und übernommene Folien, die [q] enthalten (ohne Groß/klein), zeilenweise von oben. */
    fun search(strokes: List<JSONObject>, q: String): List<JSONObject> {
        val qq = q.trim().lowercase()
        return strokes.filter { s ->
            when (s.optString("t")) {
                "txt" -> s.optString("text").lowercase().contains(qq)
                "img" -> s.optJSONObject("ln")?.let { slides[slideKey(it.optString("path"), it.optInt("pg"))] }
                    ?.lowercase()?.contains(qq) == true
                else -> false
            }
        }.sortedWith(compareBy({ (wbox(it)[1] / 20).toInt() }, { wbox(it)[0] }))
    }

    // ---- PDF-Seiten als Bilder ---------------------------------------------------------

    /** Eine PDF-Seite als JPEG; mit [notes] samt den Notizen darauf. */
    suspend fun pageJpeg(ctx: Context, path: String, pg: Int, notes: Boolean): ByteArray {
        val (bmp, s) = withContext(Dispatchers.IO) { renderPageJpeg(ctx, path, pg) }
        if (notes) {
            val c = Canvas(bmp); c.scale(s, s)
            Store.doc(path).strokes.values.filter { it.optInt("p") == pg && it.optInt("nt") != 1 }
                .sortedWith(NotebookPageJpegComparator()).forEach { Ink.draw(c, it) }
        }
        return withContext(Dispatchers.IO) { compressPageJpeg(bmp) }
    }

    /** Lädt ein JPEG als Bild hoch (imgput), legt es lokal ab; liefert Name, Breite, Höhe. */
    suspend fun upload(bytes: ByteArray): Triple<String, Double, Double> {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "seite.jpg", bytes.toRequestBody("image/jpeg".toMediaType())).build()
        val res = Api.postForm("imgput", body)
        val src = res.getString("src")
        withContext(Dispatchers.IO) { Images.file(src).let { if (!it.isFile) it.writeBytes(bytes) } }
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        val w = res.optDouble("w", o.outWidth.toDouble()).takeIf { it > 0 } ?: 1.0
        val h = res.optDouble("h", o.outHeight.toDouble()).takeIf { it > 0 } ?: 1.0
        return Triple(src, w, h)
    }

    /** Bild-Striche für [imgs], untereinander unter dem bisherigen Inhalt, je mit Verknüpfung zur Quelle. */
    fun imageStrokes(existing: Collection<JSONObject>, imgs: List<Img>): List<JSONObject> {
        val boxes = existing.map { wbox(it) }.filter { it[0] <= it[2] }
        val x = boxes.minOfOrNull { it[0] } ?: 0.0
        var y = boxes.maxOfOrNull { it[3] }?.plus(60) ?: 0.0
        val bw = 800.0
        return imgs.map { im ->
            val bh = r2(im.h * bw / im.w)
            JSONObject().put("id", Store.uid()).put("p", 0).put("t", "img").put("c", "#000000").put("src", im.src)
                .put("pts", JSONArray(listOf(0.0, 0.0))).put("o", JSONArray(listOf(x, y))).put("z", 1.0)
                .put("bw", bw).put("bh", bh).put("ln", JSONObject().put("path", im.path).put("pg", im.pg))
                .also { y += bh + 40 }
        }
    }

    // ---- Ziel für übernommene PDF-Seiten --------------------------------------------

    /** Notizbuch, Abschnitt und Seite wählen (oder ein neues Notizbuch / eine neue Seite). */
    fun pickTarget(a: Activity, books: JSONArray, cb: (nb: String, sec: String, page: String?, newNb: Boolean) -> Unit) {
        val bks = objs(books)
        val nbSpin = Spinner(a); val secSpin = Spinner(a); val pageSpin = Spinner(a)
        val nameEt = EditText(a).apply { hint = "Name des neuen Notizbuchs"; isSingleLine = true }
        fun adapter(l: List<String>) = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item, l)
        fun book() = bks.getOrNull(nbSpin.selectedItemPosition)
        fun secs() = objs(book()?.optJSONArray("sections"))
        fun pages() = objs(secs().getOrNull(secSpin.selectedItemPosition)?.optJSONArray("pages"))
        val fillPages = {
            pageSpin.adapter = adapter(listOf("+ Neue Notizseite") + pages().map { it.optString("title").ifBlank { "Ohne Titel" } })
        }
        val fillSecs = {
            nameEt.visibility = if (book() == null) View.VISIBLE else View.GONE
            secSpin.adapter = adapter(secs().map { it.optString("name") }.ifEmpty { listOf("Allgemein") })
            fillPages()
        }
        nbSpin.adapter = adapter(bks.map { it.optString("name") } + "+ Neues Notizbuch")
        nbSpin.onItemSelectedListener = PickTargetListener(fillSecs)
        secSpin.onItemSelectedListener = PickTargetListener(fillPages)
        fillSecs()
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(a, 20f), Ui.dp(a, 8f), Ui.dp(a, 20f), 0)
            addView(Ui.text(a, "Notizbuch", 13f, Ui.MUTED)); addView(nbSpin, Ui.lp()); addView(nameEt, Ui.lp())
            addView(Ui.text(a, "Abschnitt", 13f, Ui.MUTED)); addView(secSpin, Ui.lp())
            addView(Ui.text(a, "Seite", 13f, Ui.MUTED)); addView(pageSpin, Ui.lp())
        }
        AlertDialog.Builder(a).setTitle("Ins Notizbuch übernehmen").setView(box)
            .setPositiveButton("Übernehmen") { _, _ ->
                val bk = book()
                val nb = bk?.optString("name") ?: nameEt.text.toString().trim().ifBlank { "Notizbuch" }
                val sec = secs().getOrNull(secSpin.selectedItemPosition)?.optString("name") ?: "Allgemein"
                val page = pages().getOrNull(pageSpin.selectedItemPosition - 1)?.optString("path")
                cb(nb, sec, page, bk == null)
            }.setNegativeButton("Abbrechen", null).show()
    }

    // ---- Verknüpfungen -----------------------------------------------------------------

    /** Titel einer Notizseite aus der gemerkten Liste, sonst der letzte Pfadteil. */
    fun pageTitle(ctx: Context, path: String): String =
        objs(cachedBooks(ctx)).flatMap { b -> objs(b.optJSONArray("sections")).flatMap { objs(it.optJSONArray("pages")) } }
            .firstOrNull { it.optString("path") == path }?.optString("title")?.ifBlank { null }
            ?: path.substringAfterLast('/')

    /** Aufschrift eines Verknüpfungs-Chips: Notizseite oder „PDF, S. n“. */
    fun linkName(ctx: Context, ln: JSONObject): String {
        val p = ln.optString("path")
        return if (p.startsWith(NB)) pageTitle(ctx, p)
        else p.substringAfterLast('/').removeSuffix(".pdf") + ", S. ${ln.optInt("pg") + 1}"
    }

    /** Öffnet eine Notizseite oder eine PDF an Seite [pg] (nötigenfalls erst geladen). */
    fun openLink(a: Activity, path: String, pg: Int) {
        if (path.startsWith(NB)) {
            a.startActivity(Intent(a, BoardActivity::class.java).putExtra("path", path).putExtra("title", pageTitle(a, path)))
            return
        }
        val f = Store.cachedLibrary()?.let { Store.files(it) }?.firstOrNull { it.path == path }
            ?: LibFile(path, path.substringBeforeLast('/', ""), path.substringAfterLast('/'), 0, 0)
        Store.scope.launch { openLinkTarget(a, f, path, pg) }
    }

    // ---- Export und Druck --------------------------------------------------------------

    /**
     * Die Notizseite als PDF nach [out]: "a4p"/"a4l" verteilen sie in voller Breite auf
     * A4-Blätter, "one" legt sie auf ein langes Blatt. [bg] "lines" oder "grid" zeichnet das
     * Papier mit, [title] wird Titel des Dokuments.
     */
    suspend fun boardPdf(ctx: Context, path: String, fmt: String, bg: String, title: String, out: File) {
        val all = Store.doc(path).strokes.values.toList()
        if (all.isEmpty()) throw IllegalStateException("Die Notizseite ist leer.")
        for (s in all) if (s.optString("t") == "img") try { Images.bytes(s.optString("src")) } catch (_: Exception) {}
        val strokes = all.sortedWith(NotebookBoardPdfComparator().thenBy { it.optString("id") })
        val boxes = strokes.map { wbox(it) }.filter { it[0] <= it[2] }
        val pad = 20.0; val m = 36.0
        val x0 = boxes.minOf { it[0] } - pad; val y0 = boxes.minOf { it[1] } - pad
        val cw = boxes.maxOf { it[2] } + pad - x0; val ch = boxes.maxOf { it[3] } + pad - y0
        val a4w = PDRectangle.A4.width.toDouble(); val a4h = PDRectangle.A4.height.toDouble()
        val pw = if (fmt == "a4l") a4h else a4w
        var ks = min(1.0, (pw - 2 * m) / cw)
        val ph = when (fmt) {
            "one" -> { ks = min(ks, (14000.0 - 2 * m) / ch); ch * ks + 2 * m }
            "a4l" -> a4w
            else -> a4h
        }
        val hw = (ph - 2 * m) / ks                        // Welthöhe je Blatt
        val n = max(1, ceil(ch / hw - 1e-9).toInt())
        val onPages = ArrayList<JSONObject>()
        for (k in 0 until n) {
            val top = y0 + k * hw
            strokes.forEach { s ->
                val b = wbox(s)
                if (b[0] > b[2] || b[3] < top || b[1] > top + hw) return@forEach
                val o = s.optJSONArray("o"); val has = o != null && o.length() == 2
                val ox = if (has) o!!.optDouble(0) else 0.0; val oy = if (has) o!!.optDouble(1) else 0.0
                val z = if (has) s.optDouble("z", 1.0) else 1.0
                onPages += toPage(s, (ox - x0) * ks + m, (oy - top) * ks + m, ks / z, k)
            }
        }
        withContext(Dispatchers.IO) {
            out.parentFile?.mkdirs()
            val base = File(out.path + ".leer")
            try {
                PDDocument().use { doc ->
                    doc.documentInformation.title = title
                    repeat(n) {
                        val page = PDPage(PDRectangle(pw.toFloat(), ph.toFloat())); doc.addPage(page)
                        // every sheet gets a content stream, so Burn's appended notes can be checked
                        PDPageContentStream(doc, page).use { cs -> if (bg == "lines" || bg == "grid") {
                            cs.setStrokingColor(0.82f, 0.85f, 0.91f); cs.setLineWidth(0.5f)
                            val sp = (24 * ks).toFloat(); val l = m.toFloat(); val r = (pw - m).toFloat()
                            val t = (ph - m).toFloat(); val btm = m.toFloat()
                            var y = t; while (y >= btm) { cs.moveTo(l, y); cs.lineTo(r, y); y -= sp }
                            if (bg == "grid") { var x = l; while (x <= r) { cs.moveTo(x, btm); cs.lineTo(x, t); x += sp } }
                            cs.stroke()
                        } }
                    }
                    doc.save(base)
                }
                if (onPages.isEmpty()) base.copyTo(out, overwrite = true) else Burn.write(base, out, onPages)
            } finally { base.delete() }
        }
    }

    /** Ein Strich in Blattkoordinaten: Punkt' = (dx, dy) + f · Punkt, Breiten und Größen mal f. */
    private fun toPage(s: JSONObject, dx: Double, dy: Double, f: Double, pg: Int): JSONObject {
        val c = JSONObject(s.toString()).put("p", pg); c.remove("o"); c.remove("z")
        val t = s.optString("t", "pen")
        val p = Ink.pts(s)
        val step = when (t) { "pen", "hl" -> 3; "tx" -> 4; else -> 2 }
        c.put("pts", JSONArray(p.indices.map { i ->
            val v = p[i].toDouble()
            when (i % step) { 0 -> dx + v * f; 1 -> dy + v * f; else -> if (t == "tx") v * f else v }
        }))
        when (t) {
            "pen" -> c.put("w", s.optDouble("w", 1.6) * f)
            "hl" -> c.put("w", s.optDouble("w", 13.0) * f)
            "sh" -> c.put("w", s.optDouble("w", 1.5) * f)
            "txt" -> c.put("fs", s.optDouble("fs", 14.0) * f)
        }
        for (k in listOf("bw", "bh")) if (s.has(k)) c.put(k, s.optDouble(k) * f)
        return c
    }

    /** Eine fertige PDF an den Druckdienst geben. */
    fun print(a: Activity, f: File, name: String) {
        try {
            (a.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(name, PdfPrintAdapter(name, f), null)
        } catch (e: Exception) { Ui.toast(a, "Drucken ist hier nicht möglich.") }
    }
}
