/*
 * Drives notebook pages end to end under Robolectric. Each test creates a page on the test server
 * through Api and opens it in a BoardActivity with the Nb helpers. It then acts through touch
 * events, the top bar, the "⋯" popup menu and dialogs, and checks the strokes Store holds locally
 * and, after a flush, the server's copy. Work launched on Store.scope or posted to the main thread
 * only finishes while the test thread pumps the looper, which Nb.run and Lib.waitFor do. Most
 * tests log in with TestEnv.online first; offlinePageWritesAndExports switches Api to offline mode
 * instead.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Helpers of the notebook tests: a page opened as the notebook tab opens it, touched, its menu used. */
object Nb {
    /**
     * Posts "nbnew" for a page in notebook [nb], section [sec], and returns the "path" from the
     * response; runBlocking keeps the call on the test thread, so the page exists before anything
     * opens it.
     */
    fun page(title: String, nb: String = "Uni", sec: String = "Bio") = runBlocking {
        Api.post("nbnew", JSONObject().put("kind", "page").put("nb", nb).put("sec", sec).put("title", title)) }.getString("path")
    /**
     * setup() runs the activity through create, start and resume with the page path and title as
     * extras.
     */
    fun open(path: String, title: String = "Seite"): BoardActivity {
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(BoardActivity::class.java,
            Intent(app, BoardActivity::class.java).putExtra("path", path).putExtra("title", title)).setup().get()
        // A non-empty status line is taken as the sign that the page's loading has finished.
        Lib.waitFor("page loaded") { a.statusV.text.isNotEmpty() }
        // With the camera at the origin and scale 1, tests can pass page coordinates straight to
        // touch, as lassoRotatesAndDeletes does with a stroke's wbox.
        a.view.camX = 0.0; a.view.camY = 0.0; a.view.camS = 1.0
        return a
    }
    fun strokes(p: String) = Store.doc(p).strokes.values.toList()
    /**
     * Gives one entry per stroke, including strokes that carry no "text" field.
     */
    fun texts(p: String) = strokes(p).map { it.optString("text") }
    /** Runs [b] as the app runs its work (main dispatcher), pumping the looper meanwhile. */
    fun run(b: suspend () -> Unit) {
        var done = false; var err: Throwable? = null
        // Catching every Throwable inside the coroutine keeps a failure away from the scope, and
        // still sets done, so the next line can rethrow it on the test thread.
        Store.scope.launch { try { b() } catch (t: Throwable) { err = t }; done = true }
        Lib.waitFor("work") { done }; err?.let { throw it }
    }
    /** Flushes and returns the page's strokes as the server keeps them. */
    fun server(p: String): List<JSONObject> { run { Store.flush() }
        val s = runBlocking { Api.get("notes", mapOf("path" to p)) }.getJSONObject("strokes")
        // Collects every stroke object under "strokes", whatever its key.
        return s.keys().asSequence().map { s.getJSONObject(it) }.toList() }
    /**
     * Takes x, y pairs and sends n + 1 events 16 ms apart: DOWN at the first point, MOVE for each
     * later one, and UP repeated at the last. For three points that is DOWN p0, MOVE p1, MOVE p2,
     * UP p2; for a single point it is DOWN then UP at the same spot, a tap.
     */
    fun touch(v: View, vararg xy: Float) {
        val t = SystemClock.uptimeMillis(); val n = xy.size / 2
        for (i in 0..n) {                                                 // the last point moved to, then lifted
            // Clamping to n - 1 keeps the index inside xy for the final UP event.
            val k = minOf(i, n - 1)
            val act = if (i == 0) MotionEvent.ACTION_DOWN else if (i == n) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // The event is recycled right after dispatch, since the view has handled it
            // synchronously by then.
            MotionEvent.obtain(t, t + i * 16L, act, xy[2 * k], xy[2 * k + 1], 0).also { v.dispatchTouchEvent(it); it.recycle() }
        }
        // A condition that passes at once serves only to let queued main-thread work run before
        // the caller checks the page.
        Lib.waitFor("touch") { true }
    }
    /** Button [k] places right of "Hintergrund" in the top bar: 1 photo, 2 undo, 3 redo. */
    fun top(a: Activity, k: Int): View { val bg = Lib.find(a, "Hintergrund")!!; val g = bg.parent as ViewGroup
        return g.getChildAt(g.indexOfChild(bg) + k) }
    /**
     * Opens the "⋯" popup and calls its click listener through the shadow with the first item
     * whose title starts with [label]. A prefix is enough, so callers can leave off any trailing
     * text of a label. If no item matches, first throws.
     */
    fun menu(a: Activity, label: String) {
        Lib.find(a, "⋯")!!.performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until pm.menu.size()).map { pm.menu.getItem(it) }.first { it.title!!.startsWith(label) }
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(item)
        Lib.waitFor("menu") { true }
    }
    /** Taps the entry containing [label] in the latest list dialog (items or a list of its own). */
    fun pick(label: String) {
        // Retries until a dialog is showing and a list in it holds a matching entry, because the
        // dialog may appear only after earlier work.
        var lv: ListView? = null; var i = -1
        Lib.waitFor("„$label“") {
            // When the dialog has no list of its own, the first ListView anywhere in its window is
            // used instead.
            val d = Lib.dialog(); lv = d.listView ?: d.window!!.decorView.all().filterIsInstance<ListView>().firstOrNull()
            // Matches on the entry's toString containing [label], so "Folien" finds an entry whose
            // text is longer.
            i = lv?.adapter?.let { ad -> (0 until ad.count).firstOrNull { ad.getItem(it).toString().contains(label) } } ?: -1
            d.isShowing && i >= 0 }
        lv!!.performItemClick(null, i, i.toLong()); Lib.waitFor("picked") { true }
    }
    /**
     * Unlike pick, the radio button's text must equal [label] exactly.
     */
    fun radio(label: String) { Lib.dialog().window!!.decorView.all().first { it is RadioButton && it.text == label }.performClick(); Lib.waitFor("radio") { true } }
    fun ok() { Lib.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Lib.waitFor("ok") { true } }
    /**
     * Fetches "list", stores it as the library through Store.saveLibrary, then parses the same
     * response into LibFile entries, so later pickers can see newly uploaded PDFs.
     */
    fun library(): List<LibFile> = Store.files(runBlocking { Api.get("list") }.also { Store.saveLibrary(it) })
}

/** A notebook page (BoardActivity, BoardView) and its sync status against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-mdpi")
class NotebookTest {
    @Before fun files() = Wz.files()
    /**
     * Builds a text stroke with Notebook.txt whose last argument is [y], so tests stack texts by
     * varying it.
     */
    private fun txt(s: String, y: Double = 100.0) = Notebook.txt(s, 20f, "#1B1F29", false, 100.0, y)

    @Test fun writeShapeEraseUndoRedo() {
        TestEnv.online(); val p = Nb.page("Schreiben"); val a = Nb.open(p); val v = a.view
        // fingerDraw lets plain finger touches draw.
        v.fingerDraw = true
        // The pen stroke passes through (150, 130), which the vertical drag with tool "er" below
        // crosses; the rectangle at y 300 to 380 lies outside that drag.
        Nb.touch(v, 100f, 100f, 150f, 130f, 200f, 160f)
        v.tool = "sh"; v.shKind = "rect"; Nb.touch(v, 100f, 300f, 160f, 340f, 220f, 380f)
        assertEquals(listOf("pen", "sh"), Nb.strokes(p).map { it.optString("t") }.sorted())
        v.tool = "er"; Nb.touch(v, 150f, 110f, 150f, 130f, 150f, 150f)
        assertEquals(listOf("sh"), Nb.strokes(p).map { it.optString("t") })
        // Undo brings the erased pen stroke back beside the shape, giving 2 strokes.
        Nb.top(a, 2).performClick(); assertEquals(2, Nb.strokes(p).size)
        Nb.top(a, 3).performClick()
        // Redo erases the pen stroke again, so after the flush the server holds only the
        // rectangle, whose kind is under "k".
        assertEquals(listOf("rect"), Nb.server(p).map { it.optString("k") })
    }

    @Test fun eraseCutShortBySecondFingerOrSystemCanBeUndone() {
        TestEnv.online(); val p = Nb.page("Abbruch"); val a = Nb.open(p); val v = a.view
        v.fingerDraw = true; Nb.touch(v, 100f, 100f, 150f, 130f, 200f, 160f)
        v.tool = "er"; val t = SystemClock.uptimeMillis()
        // A DOWN and MOVE at the pen stroke's middle, then CANCEL instead of UP, as when a second
        // finger or the system takes the gesture over.
        for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL))
            MotionEvent.obtain(t, t, act, 150f, 130f, 0).also { v.dispatchTouchEvent(it); it.recycle() }
        // The cancelled gesture has still erased the stroke.
        assertTrue(Nb.strokes(p).isEmpty())
        Nb.top(a, 2).performClick()
        // Undo restores it, so the cut-short erase counted as one undoable step.
        assertEquals(1, Nb.strokes(p).size)
    }

    @Test fun lassoRotatesAndDeletes() {
        TestEnv.online(); val p = Nb.page("Auswahl"); val a = Nb.open(p); val v = a.view
        v.addAll(listOf(txt("Drehen"))); v.tool = "la"; v.fingerDraw = true
        // wbox gives the stroke's box as left, top, right, bottom.
        val b = Notebook.wbox(Nb.strokes(p)[0]).map { it.toFloat() }
        // A one-pixel drag just inside the box's top-left corner selects the text.
        Nb.touch(v, b[0] + 4, b[1] + 4, b[0] + 5, b[1] + 4)
        assertTrue(Lib.has(a, "1 ausgewählt"))
        val cx = (b[0] + b[2]) / 2; val cy = (b[1] + b[3]) / 2; val top = b[1] - 30
        // The drag starts 30 px above the box's top at its centre x. It ends at the centre's
        // height, as far right of the centre as it started above it, so the handle swings 90
        // degrees clockwise.
        Nb.touch(v, cx, top, cx + 20, top + 5, cx + (cy - top), cy)      // handle a quarter turn round
        val s = Nb.strokes(p).single()
        assertEquals(90.0, s.optDouble("r"), 0.01)
        // Math.round gives an Int for the Float box and a Long for the Double one, hence toInt.
        // The rounded top-left corner must be unchanged after the turn.
        assertEquals(b.take(2).map { Math.round(it) }, Notebook.wbox(s).take(2).map { Math.round(it).toInt() })
        // Deleting the selection leaves nothing on the server after the flush.
        Lib.find(a, "Löschen")!!.performClick()
        assertTrue(Nb.server(p).isEmpty())
    }

    @Test fun tinySelectionScalesAtMostTwentyFold() {
        TestEnv.online(); val p = Nb.page("Auswahl klein"); val a = Nb.open(p); val v = a.view
        v.addAll(listOf(txt("Winzig"))); v.tool = "la"; v.fingerDraw = true
        v.camS = 0.01                                                     // far out: the box is under a pixel
        // World box times camS gives screen pixels, since the camera sits at the origin: a box 200
        // world units wide spans 2 px.
        val w = Notebook.wbox(Nb.strokes(p)[0]); val b = w.map { (it * v.camS).toFloat() }
        // A tap at the box's centre selects it.
        Nb.touch(v, (b[0] + b[2]) / 2, (b[1] + b[3]) / 2)
        Nb.touch(v, b[2], b[3], 300f, 300f)                               // lower right handle, far out
        val n = Notebook.wbox(Nb.strokes(p).single())
        // The handle drag would ask for far more than twentyfold, so a width ratio of exactly 20
        // shows the cap.
        assertEquals(20.0, (n[2] - n[0]) / (w[2] - w[0]), 0.01)
    }

    @Test fun formulaStrokeWidthFollowsItsInnerViewBox() {
        val bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The object spans the whole 100 by 100 bitmap, and the inner SVG's viewBox is 10 by 10,
        // so one SVG unit is 10 px.
        MathInk.draw(Canvas(bmp), JSONObject().put("vb", JSONArray(listOf(0, 0, 100, 100))).put("x", 0).put("y", 0).put("w", 100).put("h", 100)
            .put("svg", "<svg viewBox=\"0 0 10 10\" width=\"100\" height=\"100\"><line x1=\"0\" y1=\"5\" x2=\"10\" y2=\"5\" stroke=\"#000000\" stroke-width=\"1\"/></svg>"))
        // A horizontal line at y 5 with stroke-width 1 becomes a band 10 px thick around pixel row
        // 50. Counting opaque pixels down column 50 therefore gives 10.
        assertEquals(10, (0 until 100).count { Color.alpha(bmp.getPixel(50, it)) > 127 })
    }

    @Test fun snippetAndSlideMarkers() {
        TestEnv.online(); val p = Nb.page("Bausteine"); val a = Nb.open(p)
        Nb.menu(a, "Textbaustein"); Nb.pick("Merke:")
        // A tap at (200, 200) places the snippet chosen from the menu.
        Nb.touch(a.view, 200f, 200f, 200f, 200f)
        Nb.menu(a, "Folienmarke setzen"); Nb.touch(a.view, 200f, 400f, 200f, 400f)
        Nb.menu(a, "Folienmarke setzen"); Nb.touch(a.view, 200f, 500f, 200f, 500f)
        // The slide markers are numbered in the order they are placed: "Folie 1" at y 400 and
        // "Folie 2" at y 500.
        assertEquals(setOf("Merke:", "Folie 1", "Folie 2"), Nb.texts(p).toSet())
        Nb.menu(a, "Folienmarken anspringen"); Nb.pick("Folie 2")
        // camY plus half the view height divided by camS is the world y at the screen's centre, so
        // the jump must centre y 500 within 30.
        assertEquals(500.0, a.view.camY + a.view.height / 2.0 / a.view.camS, 30.0)
    }

    @Test fun backgroundSurvivesReopen() {
        TestEnv.online(); val p = Nb.page("Papier"); val a = Nb.open(p)
        Lib.find(a, "Hintergrund")!!.performClick(); Nb.pick("Karos")
        // Waits until the chosen "Karos" arrives on the server as bg "grid", since it is sent in
        // the background.
        Lib.waitFor("server bg") { runBlocking { Api.get("nbmeta", mapOf("path" to p)) }.optString("bg") == "grid" }
        Store.prefs().edit().remove("bg:$p").apply()                     // as on another tablet
        // With the local preference gone, only the server's page metadata can supply "grid" to the
        // reopened page.
        assertEquals("grid", Nb.open(p).view.bg)
    }

    @Test fun photoFromGalleryIsUploaded() {
        TestEnv.online(); val p = Nb.page("Foto"); val a = Nb.open(p)
        val f = File(a.cacheDir, "rot.jpg")
        // Writes a 60 by 40 red JPEG that the gallery result will point at.
        f.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Nb.top(a, 1).performClick(); Nb.pick("Galerie")
        // Answers the gallery request with a file Uri to that JPEG, as a picker app would.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        Lib.waitFor("image") { Nb.strokes(p).any { it.optString("t") == "img" } }
        val src = Nb.server(p).single().getString("src")
        // Deleting the cached image file means Images.bytes has to fetch it from the server.
        Images.file(src).delete()
        Nb.run { Images.bytes(src) }                                      // the server has it
        // Uploads the same JPEG directly to get a second image source.
        val src2 = runBlocking { Api.postForm("imgput", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "rot.jpg", f.asRequestBody("image/jpeg".toMediaType())).build()) }.getString("src")
        Images.file(src2).writeText("kein Bild")                          // a cached copy that does not decode
        // The undecodable cached copy must not stick; Images.get has to return an image again.
        Lib.waitFor("fetched again") { Images.get(src2) != null }
    }

    @Test fun cameraPhotoArrivesAfterRecreationAndAPageWithoutPathCloses() {
        // An activity started without a "path" extra is created and destroyed; the test only
        // requires that this does not throw.
        Robolectric.buildActivity(BoardActivity::class.java, Intent()).create().destroy()
        TestEnv.online(); val p = Nb.page("Kamera")
        val c = Robolectric.buildActivity(BoardActivity::class.java, Intent().putExtra("path", p)).setup()
        Nb.top(c.get(), 1).performClick(); Nb.pick("Foto aufnehmen")
        // Keeps the camera request's code, because the recreated activity has to match the result
        // to it.
        val rq = shadowOf(c.get()).nextStartedActivityForResult.requestCode
        c.recreate()                                                      // turned while the camera app is open
        // The capture is written to cacheDir/photos/foto.jpg only after recreation, where the new
        // activity must find it.
        File(c.get().cacheDir, "photos/foto.jpg").outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries no data Intent, so the photo can only be found through that file.
        shadowOf(c.get()).callOnActivityResult(rq, Activity.RESULT_OK, null)
        Lib.waitFor("photo") { Nb.strokes(p).any { it.optString("t") == "img" } }
    }

    @Test fun pdfPagesBecomeLinkedImages() {
        // Uploads a three-page PDF; Nb.library refreshes the local library so the picker lists
        // "Folien".
        TestEnv.online(); val pdf = Lib.upload("Seitenbilder", "Folien.pdf", "Eins", "Zwei", "Drei"); Nb.library()
        val p = Nb.page("Seitenbilder"); val a = Nb.open(p)
        Nb.menu(a, "PDF-Seiten einfügen"); Nb.pick("Folien")
        // The range "2-3" asks for two pages.
        Lib.field().setText("2-3"); Nb.ok()
        Lib.waitFor("images") { Nb.strokes(p).count { it.optString("t") == "img" } == 2 }
        val ln = Nb.server(p).sortedBy { Notebook.wbox(it)[1] }.map { it.getJSONObject("ln") }
        // Sorted top to bottom, the images link pages 2 and 3 as pg 1 and 2, so "pg" counts from
        // zero.
        assertEquals(listOf(pdf to 1, pdf to 2), ln.map { it.getString("path") to it.getInt("pg") })
    }

    @Test fun templateInserted() {
        TestEnv.online(); val p = Nb.page("Vorlage"); val a = Nb.open(p)
        // The existing text sits at y 100, the txt default.
        a.view.addAll(listOf(txt("davor")))
        Nb.menu(a, "Vorlage einfügen"); Nb.radio("Cornell-Notizen")
        assertTrue(Nb.texts(p).containsAll(listOf("davor", "Stichworte / Fragen", "Zusammenfassung")))
        // Every template stroke must start below y 120, under that text.
        assertTrue(Nb.strokes(p).filter { it.optString("text") != "davor" }.all { Notebook.wbox(it)[1] > 120 })
    }

    @Test fun searchFindsTypedAndSlideText() {
        TestEnv.online(); val pdf = Lib.upload("Treffer", "Zelle.pdf", "Mitochondrien liefern Energie", "Ribosomen")
        val f = Nb.library().first { it.path == pdf }
        val p = Nb.page("Treffer"); val a = Nb.open(p)
        // Inserts both PDF pages as images; only page 1 contains "Mitochondrien".
        Nb.run { a.insertPdf(f, "1-2") }
        // The typed text is placed at y -200, above the inserted pages.
        a.view.addAll(listOf(txt("Mitochondrien = Kraftwerk", -200.0)))
        Nb.menu(a, "Suchen"); Lib.field().setText("mitochondrien"); Nb.ok()
        // The lower-case query finds both capitalised occurrences, so matching ignores case: one
        // typed text and one page image.
        Lib.waitFor("hits") { Lib.has(a, "„mitochondrien“: 1 von 2") }
        assertEquals(listOf("txt", "img"), a.view.hits.map { it.optString("t") })
    }

    @Test fun linkToAnotherPageOpensItAndIsBacklinked() {
        TestEnv.online(); val p = Nb.page("Verweis"); val target = Nb.page("Verweis Ziel"); val a = Nb.open(p)
        // Loads the notebooks first, so the page picker can list "Verweis Ziel".
        Nb.run { Notebook.books(a) }
        Nb.menu(a, "Verknüpfung einfügen"); Nb.pick("einer anderen Notizseite"); Nb.pick("Verweis Ziel")
        // A tap places the chosen link on the page.
        Nb.touch(a.view, 200f, 200f, 200f, 200f)
        val ln = Nb.server(p).single().getJSONObject("ln")
        assertEquals(target, ln.getString("path"))
        val links = runBlocking { Api.get("backlinks", mapOf("path" to target)) }.getJSONArray("links")
        // The server records the link as a backlink of the target, with this page as "from".
        assertEquals(p, links.getJSONObject(0).getString("from"))
        // Following the link starts a BoardActivity for the target page.
        a.view.onLink(ln)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(BoardActivity::class.java.name, i.component!!.className); assertEquals(target, i.getStringExtra("path"))
    }

    @Test fun earlierStateRestored() {
        TestEnv.online(); val p = Nb.page("Verlauf"); val a = Nb.open(p)
        // Each Nb.server call flushes, so the server sees the one-note state and then the two-note
        // state.
        a.view.addAll(listOf(txt("eins"))); Nb.server(p)
        a.view.addAll(listOf(txt("zwei", 200.0))); Nb.server(p)
        // Picks the earlier state listed with one note and confirms.
        Nb.menu(a, "Frühere Stände"); Nb.pick("· 1 Notizen"); Nb.ok()
        Lib.waitFor("restored") { Nb.texts(p) == listOf("eins") }
        // Restoring replaces the page both locally and on the server.
        assertEquals(listOf("eins"), Nb.server(p).map { it.optString("text") })
    }

    @Test fun savedAsPdfAndPrinted() {
        TestEnv.online(); val p = Nb.page("Druck"); val a = Nb.open(p, "Export Druck")
        // One text near the top and one at y 2500, far down the page.
        a.view.addAll(listOf(txt("Oben auf der Seite"), txt("ganz unten", 2500.0)))
        Nb.menu(a, "Als PDF speichern"); Nb.pick("A4 hoch")
        // Saving ends with a share chooser, started once the file is written.
        Lib.waitFor("shared") { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The export file is named after the page title given to Nb.open.
        val f = File(a.cacheDir, "export/Export Druck.pdf")
        PDDocument.load(f).use { d ->
            assertEquals(4, d.numberOfPages)
            val t = PDFTextStripper().getText(d); assertTrue(t, t.contains("Oben auf der Seite") && t.contains("ganz unten"))
        }
        // Deleting the file and resetting toasts lets the checks below see only the print step.
        f.delete(); ShadowToast.reset()
        Nb.menu(a, "Drucken"); Nb.pick("A4 quer")
        // the file is there before it is fully written
        Lib.waitFor("printed") { f.isFile && runCatching { PDDocument.load(f).close() }.isSuccess }
        // "A4 quer" gives a landscape first page.
        PDDocument.load(f).use { assertTrue(it.getPage(0).mediaBox.width > it.getPage(0).mediaBox.height) }
        // The PDF is then handed to PrintManager. Robolectric has no print service (no android.software.print),
        // so PrintManager.print gives no job and the app says so, as on a device without printing.
        Lib.waitFor("print step") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Drucken ist hier nicht möglich.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun errorReportSent() {
        TestEnv.online(); val a = Nb.open(Nb.page("Meldung"))
        Nb.menu(a, "Fehler melden")
        Lib.waitFor("dialog") { Lib.has(a, "Fehler melden") }
        Lib.field().setText("Der Stift hakt."); Nb.ok()
        Lib.waitFor("sent") { ShadowToast.getTextOfLatestToast() == "Danke! Die Meldung ist angekommen." }
    }

    @Test fun strokeWrittenWhileTheLastIsSavedStaysOnline() {
        TestEnv.online(); val p = Nb.page("Abgleich"); val a = Nb.open(p)
        // Wraps syncState so every reported state is recorded and still shown.
        val seen = mutableListOf<String>(); val show = Store.syncState; Store.syncState = { seen += it; show(it) }
        a.view.addAll(listOf(txt("eins")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))   // its flush is out
        a.view.addAll(listOf(txt("zwei", 200.0)))
        Lib.waitFor("sent") { Store.pendingCount() == 0 }
        // The second stroke, written while the first was being sent, must never turn the state to
        // "offline", and the last state must be "ok".
        assertFalse(seen.toString(), "offline" in seen); assertEquals("ok", seen.last())
    }

    @Test fun offlinePageWritesAndExports() {
        // Store.init runs again after the switch to offline mode.
        TestEnv.offline(); Store.init(RuntimeEnvironment.getApplication())
        val p = Nb.page("Offline Blatt"); val a = Nb.open(p, "Offline Blatt")
        a.view.fingerDraw = true; Nb.touch(a.view, 100f, 100f, 150f, 130f, 200f, 160f)
        Lib.find(a, "Hintergrund")!!.performClick(); Nb.pick("Linien")
        Nb.menu(a, "Als PDF speichern"); Nb.pick("Ein langes Blatt")
        // Drawing, changing the background and exporting all work without a server.
        Lib.waitFor("pdf") { File(a.cacheDir, "export/Offline Blatt.pdf").isFile }
    }
}
