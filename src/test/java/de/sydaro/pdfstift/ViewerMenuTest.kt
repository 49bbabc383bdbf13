/*
 * Exercises entries of the viewer's ⋯ popup menu on a three-page PDF. It checks their effect in
 * the server's data folder, on the live-sharing endpoint, in the notes API, or in the share and
 * print files. open uploads and shows the document, menu presses ⋯ and calls the popup's listener
 * with the item of that title, and pages answers a page-range question. Setup and teardown come
 * from Wz, as in the tool tests.
 */
package de.sydaro.pdfstift

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The viewer's "⋯" menu entries (append and undo are in PageOpsTest). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class ViewerMenuTest {
    @Before fun start() = Wz.start()
    @After fun settle() = Wz.settle()

    /**
     * Each page holds one line, Seite Alpha, Beta or Gamma, so the text shows which pages were
     * taken.
     */
    private fun open(name: String) = Wz.viewer(Wz.upload(name) { d -> listOf("Seite Alpha", "Seite Beta", "Seite Gamma")
        .forEach { Wz.page(d, Triple(it, 72f, 600f)) } })
    private fun menu(a: ViewerActivity, item: String) {
        a.window.decorView.all().first { it is TextView && it.isShown && it.text == "⋯" }.performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the click listener directly with the MenuItem whose title matches; first throws if
        // the menu has no such title.
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick((0 until pm.menu.size()).map { pm.menu.getItem(it) }.first { it.title == item })
    }
    /** Answers the page question of [title] with [spec]. */
    private fun pages(title: String, spec: String) = Wz.dialog(title).let { Wz.edits(it)[0].setText(spec); Wz.ok(it) }
    /**
     * Reads the state for code from the server's live.php as JSON; the tests read ver, page, laser
     * and ended from it.
     */
    private fun live(code: String) = JSONObject(URL(TestEnv.base + "live.php?s=1&c=$code").readText())

    @Test fun chosenPagesBecomeANewPdfBesideTheSource() {
        val a = open("Quelle.pdf")
        menu(a, "Seiten als neue PDF …"); pages("Seiten als neue PDF", "2-3")
        Wz.dialog("Name der neuen PDF").let { Wz.edits(it)[0].setText("Auszug BC"); Wz.ok(it) }
        // The new PDF is expected in the source's own folder inside the user's files under
        // TestEnv.data.
        val f = File(TestEnv.data, "files/anna/" + a.path.substringBeforeLast('/') + "/Auszug BC.pdf")
        // runCatching covers a file that exists but cannot be read yet; the wait ends once its
        // text contains Gamma.
        assertTrue(Wz.screen(), Wz.waitFor { f.isFile && runCatching { Wz.text(f) }.getOrNull()?.contains("Gamma") == true })
        // Pages 2-3 in order: Beta and Gamma only, with no Alpha.
        assertEquals(listOf("Seite Beta", "Seite Gamma"), Wz.text(f).lines().filter { it.isNotBlank() })
    }

    @Test fun pagesGoOntoANotebookPage() {
        val a = open("Folien.pdf")
        // The range 1,3 is one-based; the notes checked below link to the zero-based pages 0 and
        // 2.
        menu(a, "Seiten ins Notizbuch …"); pages("Seiten ins Notizbuch", "1,3")
        Wz.ok(Wz.dialog("Ins Notizbuch übernehmen"))
        Wz.ok(Wz.dialog("Übernommen"))
        assertTrue(Wz.waitFor { shadowOf(a).peekNextStartedActivity() != null })
        val page = shadowOf(a).nextStartedActivity.getStringExtra("path")!!
        // Collects, for each image note on the notebook page, the source path and page of its ln
        // link; the result must be exactly the two chosen pages.
        assertTrue(Wz.screen(), Wz.waitFor { runBlocking { Api.get("notes", mapOf("path" to page)) }.getJSONObject("strokes")
            .let { s -> s.keys().asSequence().map { s.getJSONObject(it) }.filter { it.optString("t") == "img" }
                .map { it.getJSONObject("ln").let { l -> l.getString("path") to l.getInt("pg") } }.toSet() } == setOf(a.path to 0, a.path to 2) })
    }

    @Test fun shareAndPrintHandOnThePdfWithItsNotes() {
        val a = open("Blatt.pdf")
        // A text note is added straight to the document, so both the shared file and the printed
        // file must carry it.
        a.doc.addNew(JSONObject().put("id", Store.uid()).put("p", 0).put("t", "txt").put("c", "#1E4FB8").put("fs", 14)
            .put("text", "Randnotiz").put("pts", JSONArray(listOf(100, 100))).put("bw", 120).put("bh", 20))
        menu(a, "Teilen mit Notizen …")
        assertTrue(Wz.text(Wz.shared(a)).contains("Randnotiz"))
        // Clears the earlier toast, so the wait below only sees one that printing shows.
        ShadowToast.reset()
        menu(a, "Drucken …")
        // Robolectric has no print service: once the PDF with its notes is made, the viewer says so, as a device without printing.
        assertTrue(Wz.screen(), Wz.waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Drucken ist hier nicht möglich.", ShadowToast.getTextOfLatestToast())
        // The PDF for printing is still written to the cache's print folder.
        assertTrue(Wz.text(File(a.cacheDir, "print/Blatt.pdf")).contains("Randnotiz"))
    }

    @Test fun liveSharingShowsAQrCodeAndSendsPageAndLaser() {
        val a = open("Vortrag.pdf")
        menu(a, "Live teilen …")
        val qr = Wz.dialog("Live teilen").window!!.decorView.all().filterIsInstance<ImageView>()
            .mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }.single()
        assertEquals(Ui.dp(a, 240f), qr.width)
        val code = Live.code!!
        assertTrue(Wz.waitFor { live(code).getInt("ver") > 0 })
        assertEquals(0, live(code).getInt("page"))
        Wz.dialog("Live teilen").dismiss()
        menu(a, "Laserpointer")
        assertTrue(a.doc.laserOn)
        val t = SystemClock.uptimeMillis()
        // Sends a stylus DOWN at x 200 and a MOVE to x 300, both at y 300, with no UP, while the
        // laser is on.
        for ((act, x) in listOf(MotionEvent.ACTION_DOWN to 200f, MotionEvent.ACTION_MOVE to 300f)) {
            val e = MotionEvent.obtain(t, t, act, 1, arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_STYLUS }),
                arrayOf(MotionEvent.PointerCoords().apply { this.x = x; y = 300f; pressure = .5f }), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0)
            a.doc.dispatchTouchEvent(e); e.recycle()
        }
        assertTrue(Wz.waitFor { live(code).getJSONArray("laser").length() > 0 })
        // sent in page points, as the strokes beside it
        val (px, py) = a.doc.toPage(0, 200f, 300f)
        val first = live(code).getJSONArray("laser").getJSONArray(0).getJSONArray(0)
        assertEquals(px.toDouble(), first.getDouble(0), 0.5); assertEquals(py.toDouble(), first.getDouble(1), 0.5)
        val ver = live(code).getInt("ver")                                 // while it shows, the laser is sent again soon
        assertTrue(Wz.waitFor(3000) { live(code).getInt("ver") >= ver + 2 })
        menu(a, "Laserpointer aus"); assertFalse(a.doc.laserOn)
        menu(a, "Live teilen beenden")
        // Ending live sharing must mark the session as ended on the server.
        assertTrue(Wz.waitFor { live(code).getBoolean("ended") })
    }

    @Test fun recordingIsUploadedForItsDocument() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = open("Vorlesung.pdf")
        menu(a, "Aufnahme starten")
        assertTrue(Wz.screen(), Rec.active)
        assertTrue(a.window.decorView.all().any { it is TextView && it.isShown && it.text == "● Aufnahme" })
        // Rec.id names the sound file and its entry in audio.json.
        val id = Rec.id
        // Robolectric's MediaRecorder writes nothing: the test puts the sound the recorder would have written.
        File(Rec.dir(a), "$id.m4a").writeBytes(ByteArray(2000) { it.toByte() })
        menu(a, "Aufnahme beenden")
        assertFalse(Rec.active)
        val dir = File(TestEnv.data, "audio/anna")
        // The upload is complete once the server copy holds all 2000 bytes.
        assertTrue(Wz.waitFor { File(dir, "$id.m4a").length() == 2000L })
        // audio.json maps the recording id to the path of the PDF it was made for.
        assertEquals(a.path, JSONObject(File(dir, "audio.json").readText()).getJSONObject(id).getString("path"))
    }

    @Test fun bugReportReachesTheServer() {
        val a = open("Fehler.pdf")
        menu(a, "Fehler melden …")
        Wz.dialog("Fehler melden").let { Wz.edits(it)[0].setText("Knopf klemmt"); Wz.ok(it) }
        val dir = File(TestEnv.data, "reports/anna")
        // Searches the report .txt files for one that holds the typed text and the document path
        // with page 1.
        assertTrue(Wz.screen(), Wz.waitFor { dir.listFiles { f -> f.name.endsWith(".txt") }.orEmpty()
            .any { it.readText().let { t -> "Knopf klemmt" in t && "PDF ${a.path}, Seite 1" in t } } })
    }
}
