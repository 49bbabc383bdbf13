/*
 * Shared helpers in Lib, and the library tests that use them against the server reached through
 * Api. Lib.start saves the wanted folder in prefs, builds MainActivity and waits until the
 * server's list is cached and the swipe refresh has stopped. Later steps find views by their exact
 * shown text, climb to the RecyclerView row and click it, then read started intents, toasts and
 * dialogs through Robolectric shadows. Lib.upload builds PDFs whose pages each hold one line of
 * text, so search and merge results can be checked by that text. Every wait goes through
 * Lib.waitFor with a 60 s limit, and Lib.settle runs after each test.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Helpers of the library tests: files made with PDFBox and uploaded, the real screen clicked. */
object Lib {
    /**
     * Polls cond for up to 60000 ms. On a timeout the failure names what was awaited, the latest
     * toast and the latest dialog's texts joined by "|", which shows what the screen held instead.
     */
    fun waitFor(what: String, cond: () -> Boolean) {
        if (!Wz.waitFor(60000, cond)) fail("timeout: $what (toast: ${ShadowToast.getTextOfLatestToast()}; dialog: ${ShadowDialog.getLatestDialog()?.window?.decorView?.all()?.filterIsInstance<TextView>()?.joinToString("|") { it.text }})")
    }
    /**
     * Views of the activity plus those of the latest dialog, but only while that dialog is
     * showing, so a closed dialog's texts cannot satisfy find or has.
     */
    fun views(a: Activity): List<View> = a.window.decorView.all() + (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.all() ?: emptyList())
    /**
     * Matches only shown TextViews whose whole text equals t; a label that merely contains t is
     * not found.
     */
    fun find(a: Activity, t: String) = views(a).firstOrNull { it is TextView && it.isShown && it.text.toString() == t } as TextView?
    fun has(a: Activity, t: String) = find(a, t) != null
    /** The list row (or tile) that shows [t]. */
    fun row(a: Activity, t: String): View { var v: View = find(a, t) ?: error("no „$t“ on screen")
        // Climbs from the text through its parents up to the direct child of a RecyclerView, so
        // the text must sit inside a list item.
        while (v.parent !is RecyclerView) v = v.parent as View; return v }
    /**
     * Takes the latest dialog as an AlertDialog; callers use it only while an AlertDialog is open.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idling the main looper after the click runs the work the click posted, so the next check
     * sees its effect.
     */
    fun press(which: Int) { dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * The first EditText of the latest dialog, used for names, tags and titles.
     */
    fun field() = dialog().window!!.decorView.all().first { it is EditText } as EditText

    /**
     * Writes a new temp PDF with one default-size page per string, each page showing its string in
     * 14 pt Helvetica at (72, 700). For example, pdf("eins", "zwei") gives two pages.
     */
    fun pdf(vararg pages: String): File {
        val f = Files.createTempFile("in", ".pdf").toFile()
        PDDocument().use { d -> for (t in pages) { val p = PDPage(); d.addPage(p)
            PDPageContentStream(d, p).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 14f)
                it.newLineAtOffset(72f, 700f); it.showText(t); it.endText() } }; d.save(f) }
        return f
    }
    /**
     * Uploads a generated PDF and returns the path the server reports as the first entry of saved.
     * Tests use that path as the key for Store and for later API calls.
     */
    fun upload(folder: String, name: String, vararg pages: String): String =
        runBlocking { Api.upload(folder, name, pdf(*pages)) }.getJSONArray("saved").getString(0)

    /** The library as the launcher starts it, opened in [folder], once the server's list is in. */
    fun start(folder: String = "", intent: Intent? = null): MainActivity {
        // The folder is saved before the activity is built, so the library opens there.
        Store.prefs().edit().putString("folder", folder).apply()
        val m = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val swipe = views(m).filterIsInstance<SwipeRefreshLayout>().first()
        // Waits for both the cached library and the end of refreshing, so no test looks at a
        // half-loaded list.
        waitFor("list") { Store.cachedLibrary() != null && !swipe.isRefreshing }
        return m
    }
    fun menu(m: MainActivity, id: Int) {
        // Opens the ⋮ popup, then fires its click listener directly for the given item id; a
        // missing id fails with its number.
        find(m, "⋮")!!.performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(pm.menu.findItem(id) ?: error("no menu item $id"))
    }
    /**
     * Waits until the next started activity is the viewer, then takes its intent off the queue, so
     * a later call sees the start after it.
     */
    fun viewer(m: Activity): Intent { waitFor("viewer") { shadowOf(m).peekNextStartedActivity()?.component?.className == ViewerActivity::class.java.name }
        return shadowOf(m).nextStartedActivity }
    /**
     * Reads the server's list directly through Api, independent of what the app has cached.
     */
    fun files(): List<LibFile> = Store.files(runBlocking { Api.get("list") })

    /** After a test: lets the requests still under way finish here, not in the next test, and
     *  empties the server prefs "app", so no later first start restores this test's prefs. */
    fun settle() = try { repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); Thread.sleep(25) }
        // Idles the looper and sleeps 40 × 25 ms, about one second, then empties the server app
        // prefs. Any exception is caught, so the tear-down never adds a failure of its own.
        TestEnv.online(); runBlocking { Api.post("prefs", JSONObject().put("app", JSONObject())) }; Unit } catch (_: Exception) {}
}

/** The library list, folders, opening, search, tags and marks, recent, import, audio. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class LibraryTest {
    @After fun tearDown() = Lib.settle()

    @Test fun listGridToggleRefreshAndCache() {
        TestEnv.online()
        // Two files are uploaded before start, so both must appear in the first list.
        Lib.upload("Liste", "Alpha.pdf", "a"); Lib.upload("Liste", "Beta.pdf", "b")
        val m = Lib.start("Liste")
        Lib.waitFor("files") { Lib.has(m, "Alpha") && Lib.has(m, "Beta") }
        // Gamma is uploaded only after the list is shown, so it can appear only through the
        // refresh below.
        Lib.upload("Liste", "Gamma.pdf", "c")
        // The next statement reads this layout's private mListener by reflection and calls
        // onRefresh, which is the code a pull-down would run.
        val swipe = Lib.views(m).filterIsInstance<SwipeRefreshLayout>().first()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Lib.waitFor("pulled") { Lib.has(m, "Gamma") && !swipe.isRefreshing }
        // The ☰ button switches to the list layout and saves grid false; in that layout rows are
        // horizontal LinearLayouts.
        Lib.find(m, "☰")!!.performClick()
        assertFalse(Store.prefs().getBoolean("grid", true))
        Lib.waitFor("list rows") { (Lib.row(m, "Gamma") as LinearLayout).orientation == LinearLayout.HORIZONTAL }
        // No server: the cached list shows at once and the status line says so.
        Api.setMode("own", "http://127.0.0.1:1/")
        // With the API pointed at an unreachable port, a new MainActivity still shows Gamma
        // straight from the cache, checked at once without waiting.
        val off = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Lib.has(off, "Gamma"))
        Lib.waitFor("status") { Lib.has(off, "Offline") }
    }

    @Test fun foldersDownUpAndBack() {
        TestEnv.online()
        Lib.upload("Ablage/Sub", "Eins.pdf", "1"); Lib.upload("Ablage/Sub", "Zwei.pdf", "2")
        val m = Lib.start("Ablage")
        Lib.waitFor("folder") { Lib.has(m, "Sub") }
        // Opening the subfolder stores its full path in the folder pref.
        Lib.row(m, "Sub").performClick()
        Lib.waitFor("inside") { Lib.has(m, "Eins") && Lib.has(m, "Zwei") }
        assertEquals("Ablage/Sub", Store.prefs().getString("folder", ""))
        // ‹ goes up one level, from Ablage/Sub to Ablage.
        Lib.find(m, "‹")!!.performClick()
        assertEquals("Ablage", m.folder)
        // Back from Ablage leads to the root, which is stored as an empty folder and titled "Meine
        // PDFs".
        @Suppress("DEPRECATION") m.onBackPressed()
        assertEquals("", Store.prefs().getString("folder", "x"))
        assertTrue(Lib.has(m, "Meine PDFs"))
    }

    @Test fun openDownloadsOnceThenViewer() {
        TestEnv.online()
        val p = Lib.upload("Lesen", "Skript.pdf", "eins", "zwei")
        val m = Lib.start("Lesen")
        Lib.waitFor("file") { Lib.has(m, "Skript") }
        Lib.row(m, "Skript").performClick()
        val i = Lib.viewer(m)
        // A row opened from the list passes page -1, while text hits and marks pass a page index.
        assertEquals(p, i.getStringExtra("path")); assertEquals(-1, i.getIntExtra("page", 0))
        // The first open downloaded the file, so the local copy has both pages.
        assertEquals(2, PDDocument.load(Store.pdfFile(p)).use { it.numberOfPages })
        Store.pdfFile(p).writeText("lokal")            // current copy: opened without loading again
        Lib.row(m, "Skript").performClick()
        assertEquals(p, Lib.viewer(m).getStringExtra("path"))
        // The written content is still there, so the second open did not download the file again.
        assertEquals("lokal", Store.pdfFile(p).readText())
    }

    @Test fun openWithoutServerAndCopyFails() {
        TestEnv.online()
        Lib.upload("Funkloch", "Fehlt.pdf", "x")
        val m = Lib.start("Funkloch")
        Lib.waitFor("file") { Lib.has(m, "Fehlt") }
        // The API is pointed at an unreachable port after the list has loaded, so downloading a
        // file that has no local copy must fail.
        Api.setMode("own", "http://127.0.0.1:1/")
        Lib.row(m, "Fehlt").performClick()
        Lib.waitFor("alert") { Lib.has(m, "Laden fehlgeschlagen") }
        // The failed load leaves no local copy and never starts the viewer.
        assertFalse(Store.hasLocal("Funkloch/Fehlt.pdf"))
        assertEquals(null, shadowOf(m).peekNextStartedActivity())
    }

    @Test fun searchByNameAndFullText() {
        TestEnv.online()
        Lib.upload("Volltext", "Bericht.pdf", "Einleitung", "Quartalsumsatz gestiegen")
        Lib.upload("Volltext", "Notiz.pdf", "Quartalsumsatz notiert")
        val m = Lib.start("Volltext")
        val q = Lib.views(m).first { it is EditText && it.hint == "Suchen …" } as EditText
        q.setText("Beri")
        Lib.waitFor("by name") { Lib.has(m, "Bericht") && !Lib.has(m, "Notiz") }
        q.setText("Qu")                                  // two characters: no full-text search
        // Once the query is taken, 40 × 50 ms of looper time, two seconds in all, pass, so any
        // delayed full-text search would have run before textHits is checked.
        Lib.waitFor("settled") { m.query == "Qu" }
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        assertTrue(m.textHits.isEmpty())
        q.setText("Quartalsumsatz")
        // Full-text hits are listed under "Im Text gefunden" as name · S. n, with n counted from
        // 1; the word is on Bericht's second page and on Notiz's only page.
        Lib.waitFor("text hits") { Lib.has(m, "Im Text gefunden") && Lib.has(m, "Bericht · S. 2") && Lib.has(m, "Notiz · S. 1") }
        Lib.row(m, "Bericht · S. 2").performClick()
        val i = Lib.viewer(m)
        // S. 2 opens as page 1, because the intent counts pages from 0.
        assertEquals("Volltext/Bericht.pdf", i.getStringExtra("path")); assertEquals(1, i.getIntExtra("page", -1))
    }

    @Test fun tagsFilterAndMarks() {
        TestEnv.online()
        Lib.upload("Schlagworte", "Eins.pdf", "1"); Lib.upload("Schlagworte", "Zwei.pdf", "1", "2")
        val m = Lib.start("Schlagworte")
        Lib.waitFor("files") { Lib.has(m, "Eins") && Lib.has(m, "Zwei") }
        // A long press opens the tags dialog; "Klausur, Uni" is split at the comma into two tags.
        for ((n, t) in listOf("Eins" to "Klausur, Uni", "Zwei" to "Uni")) {
            Lib.row(m, n).performLongClick()
            Lib.field().setText(t); Lib.press(AlertDialog.BUTTON_POSITIVE)
            Lib.waitFor("saved") { ShadowToast.getTextOfLatestToast() == "Schlagwörter gespeichert." }
            ShadowToast.reset()
        }
        // The server stores the tags per document path without the space after the comma, in this
        // order.
        assertEquals(listOf("Klausur", "Uni"), runBlocking { Api.get("meta") }.getJSONObject("docs").getJSONObject("Schlagworte/Eins.pdf").getJSONArray("tags").let { a -> (0 until a.length()).map { a.getString(it) } })
        // Each chip shows a tag and its number of documents: Uni is on both files and Klausur on
        // one.
        Lib.waitFor("chips") { Lib.has(m, "# Uni 2") && Lib.has(m, "# Klausur 1") }
        Lib.find(m, "# Klausur 1")!!.performClick()
        // Tapping a chip filters the list down to the documents that carry that tag.
        Lib.waitFor("filtered") { Lib.has(m, "# Klausur") && Lib.has(m, "Eins") && !Lib.has(m, "Zwei") }
        // A mark the viewer's ☆ left on the server appears after a refresh in the Merkliste.
        runBlocking { Api.post("meta", JSONObject().put("mark", JSONObject().put("path", "Schlagworte/Zwei.pdf").put("page", 1).put("title", "Ergebnis"))) }
        // Menu item 1 reloads from the server, which brings in the mark that was posted directly
        // to the API.
        Lib.menu(m, 1)
        // The Merkliste chip ends in its count, so the wait ends once it no longer ends in " 0".
        Lib.waitFor("mark chip") { Lib.views(m).any { it is TextView && it.isShown && it.text.startsWith("★ Merkliste") && !it.text.endsWith(" 0") } }
        Lib.views(m).first { it is TextView && it.text.startsWith("★ Merkliste") }.performClick()
        // The mark on page index 1 is shown as S. 2, together with its title.
        Lib.waitFor("marked page") { Lib.has(m, "Zwei · S. 2") && Lib.has(m, "Ergebnis") }
        Lib.row(m, "Zwei · S. 2").performClick()
        assertEquals(1, Lib.viewer(m).getIntExtra("page", -1))
    }

    @Test fun recentlyOpenedFirst() {
        TestEnv.online()
        val a = Lib.upload("Verlauf", "Erst.pdf", "1"); val b = Lib.upload("Verlauf", "Dann.pdf", "2")
        // Dann is added last, and in the list of recently opened files it appears first.
        Tabs.add(a); Tabs.add(b)
        val m = Lib.start("")
        Lib.waitFor("recent") { Lib.has(m, "Zuletzt geöffnet") && Lib.has(m, "Dann") && Lib.has(m, "Erst") }
        // Collects these four labels in view-tree order, which here is the order they appear on
        // screen.
        val order = Lib.views(m).filter { it is TextView && it.text.toString() in setOf("Zuletzt geöffnet", "Dann", "Erst", "Alle PDFs") }
            .map { (it as TextView).text.toString() }
        assertEquals(listOf("Zuletzt geöffnet", "Dann", "Erst", "Alle PDFs"), order)
    }

    @Test fun sharedPdfWithoutNameAfterLogin() {
        Api.setMode("own", TestEnv.base)              // session expired: the upload gets 401
        val f = Lib.pdf("geteilt")
        val share = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
        val m = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        // The first start's "me" and the upload both ask for a login; the share is parked once its progress closes.
        Lib.waitFor("login") { shadowOf(m).peekNextStartedActivityForResult() != null && ShadowDialog.getLatestDialog()?.isShowing == false }
        // Takes the login intent off the queue, so it can be answered below.
        val login = shadowOf(m).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The server answers normally from here on, so the parked share can upload after the
        // login.
        TestEnv.online()
        // app settings pushed late by an earlier test would make this start restore them and recreate
        runBlocking { Api.post("prefs", JSONObject().put("app", JSONObject())) }
        // A successful login result resumes the parked share.
        shadowOf(m).receiveResult(login, Activity.RESULT_OK, null)
        val path = Lib.viewer(m).getStringExtra("path")!!
        // A shared file without a name is stored under Dokumente with a name that starts with
        // Dokument; the rest is not fixed.
        assertTrue(path, path.startsWith("Dokumente/Dokument"))
        assertTrue(Lib.files().any { it.path == path })
        // The upload is also current on the tablet, so the viewer opens it without another
        // download.
        assertTrue(Store.isCurrent(Lib.files().first { it.path == path }))
    }

    @Test fun sharedFileTheServerRefusesLeavesTheLibraryWorking() {
        TestEnv.online()
        // A text file is shared with a PDF type, and the server refuses it.
        val f = Files.createTempFile("notiz", ".txt").toFile().apply { writeText("kein PDF") }
        val m = Lib.start("", Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)))
        Lib.waitFor("refused") { Lib.has(m, "Nicht übernommen") }
        // The refusal's reason ends in "keine PDF-Datei", and the library stays usable.
        assertTrue(Lib.views(m).any { it is TextView && it.text.endsWith("keine PDF-Datei") })
        assertFalse(Store.pdfFile("").isFile)
    }

    @Test fun queuedRecordingsUploadedAtStart() {
        TestEnv.online()
        val p = Lib.upload("Aufnahmen", "Vortrag.pdf", "1")
        val dir = Rec.dir(RuntimeEnvironment.getApplication())
        val q = JSONArray()
        // Two 64-byte recordings go into the recordings folder and are queued in audioPending,
        // each with id, document path, time and duration in ms.
        for (id in listOf("r1", "r2")) { File(dir, "$id.m4a").writeBytes(ByteArray(64) { it.toByte() })
            q.put(JSONObject().put("id", id).put("path", p).put("t", System.currentTimeMillis()).put("dur", 3000)) }
        Store.prefs().edit().putString("audioPending", q.toString()).apply()
        Lib.start("Aufnahmen")
        // Starting the library uploads the queue. It is done when Rec.pending is empty, and the
        // server must then list both recordings for the path.
        Lib.waitFor("uploaded") { Rec.pending().length() == 0 }
        assertEquals(2, runBlocking { Api.get("audiols", mapOf("path" to p)) }.getJSONArray("recs").length())
    }
}
