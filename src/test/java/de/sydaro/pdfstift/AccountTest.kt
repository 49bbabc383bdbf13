/*
 * Robolectric tests that drive MainActivity through first start, login to a server, the offline
 * choice, logout and switching, crash reports and picking a cloud file. Most tests start with
 * library(), which builds MainActivity and returns any login request it made. The test then builds
 * LoginActivity or CloudActivity from that request, fills in and clicks views found by their text
 * or hint, and hands the result back with receiveResult. After that it polls Store, Api, the
 * server's files or the started intents through waitFor.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Start, login, offline choice, switch/logout, crash report, cloud take-over. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Polls through TestEnv.waitFor and fails the test with "timeout: what" if the condition never
     * turns true.
     */
    private fun waitFor(what: String, cond: () -> Boolean) { if (!TestEnv.waitFor(done = cond)) fail("timeout: $what") }
    private fun Activity.root(): View = window.decorView
    /**
     * Needs an exact text match. first throws if no view among root().all() matches.
     */
    private fun Activity.text(t: String) = root().all().first { it is TextView && it.text.toString() == t }
    private fun Activity.field(hint: String) = root().all().first { it is EditText && it.hint?.toString() == hint } as EditText

    /** Starts the library and returns it with the login intent it asked for (null if none). */
    private fun library(): Pair<MainActivity, Intent?> {
        // The loop below ends on whichever comes first: a login request or a cached library.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var req: Intent? = null
        waitFor("library or login") {
            req = shadowOf(main).peekNextStartedActivityForResult()?.intent
            req != null || Store.cachedLibrary() != null
        }
        // Peeking leaves the request queued, so the request is consumed here. Later peeks in the
        // same test then see only newer starts. It stays null when the library was cached first.
        return main to req?.also { shadowOf(main).nextStartedActivityForResult }
    }

    private fun login(intent: Intent) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Opens the "⋮" popup, calls its listener with the item directly, then confirms. This assumes
     * the item always opens an AlertDialog, since the cast fails otherwise.
     */
    private fun menu(main: MainActivity, id: Int) {
        main.text("⋮").performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        val item = pm.menu.findItem(id)
        assertNotNull("menu item $id", item)
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(item)
        // Idling runs the main-looper work, so the dialog exists before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * The first start asks for LoginActivity, and the content view is tagged edge_done = true.
     */
    @Test fun firstStartOpensLoginKeptClearOfBars() {
        val (main, req) = library()
        assertEquals(LoginActivity::class.java.name, req?.component?.className)
        assertEquals(true, main.findViewById<View>(android.R.id.content)!!.getTag(R.id.edge_done))
    }

    /**
     * A wrong password must leave LoginActivity open and show a non-empty red message. The right
     * password must finish it with RESULT_OK, after which the server reports loggedIn.
     */
    @Test fun loginToOwnServerOpensLibrary() {
        val (main, req) = library()
        val la = login(req!!)
        la.text("Mit eigenem Server").performClick()
        la.field("Adresse des Servers, z. B. pdf.example.de").setText(TestEnv.base)
        la.field("Benutzername").setText(TestEnv.USER)
        la.field("Passwort").setText("falsch")
        la.text("Weiter").performClick()
        // This list is taken once, so the message view must already exist; only its text and
        // colour may change.
        val msg = la.root().all().filterIsInstance<TextView>()
        waitFor("server's message") { msg.any { it.currentTextColor == 0xFFB91C1C.toInt() && it.text.isNotEmpty() } }
        assertFalse(la.isFinishing)
        la.field("Passwort").setText(TestEnv.PASS)
        la.text("Weiter").performClick()
        waitFor("login") { la.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(la).resultCode)
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, null)
        waitFor("library from the stand-in") { Store.cachedLibrary() != null }
        assertTrue(runBlocking { Api.get("me") }.optBoolean("loggedIn"))
    }

    /**
     * The offline choice needs no server fields. resultCode and Api.offline are checked at once,
     * without waiting, so this path is synchronous.
     */
    @Test fun offlineChoiceOpensLocalLibrary() {
        val (main, req) = library()
        val la = login(req!!)
        la.text("Offline auf diesem Tablet").performClick()
        la.text("Weiter").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(la).resultCode)
        assertTrue(Api.offline)
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, null)
        waitFor("local library") { Store.cachedLibrary()?.optBoolean("offline") == true }
    }

    /**
     * Backing out of login returns RESULT_CANCELED, and handing that to MainActivity finishes it.
     */
    @Test fun cancelledLoginClosesLibrary() {
        val (main, req) = library()
        val la = login(req!!)
        @Suppress("DEPRECATION") la.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(la).resultCode)
        shadowOf(main).receiveResult(req, Activity.RESULT_CANCELED, null)
        assertTrue(main.isFinishing)
    }

    /**
     * Menu item 4 logs out: it clears the cookies, the server no longer sees a session, and login
     * is requested again.
     */
    @Test fun logoutThenSwitchToOffline() {
        TestEnv.online()
        val (main, _) = library()
        menu(main, 4)
        waitFor("login after logout") { shadowOf(main).peekNextStartedActivityForResult() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
        assertTrue(Api.cookieStrings().isEmpty())
        assertFalse(runBlocking { Api.get("me") }.optBoolean("loggedIn"))

        // The session is set up again because the logout above ended it.
        TestEnv.online()
        menu(main, 13)
        waitFor("login to choose") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val req = shadowOf(main).nextStartedActivityForResult.intent
        // Menu item 13 opens login with "choose" set to true.
        assertTrue(req.getBooleanExtra("choose", false))
        val la = login(req)
        la.text("Offline auf diesem Tablet").performClick()
        la.text("Weiter").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(la).resultCode)
        assertTrue(Api.offline)
    }

    /**
     * A crash.txt present at start gives one toast and one report. The file is deleted once the
     * report is sent, so a second start shows no toast.
     */
    @Test fun crashIsReportedOnce() {
        val crash = File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "crash.txt")
        crash.writeText("java.lang.IllegalStateException: Testabsturz")
        TestEnv.online()
        library()
        val note = "Die App wurde beim letzten Mal unerwartet beendet – ein Fehlerbericht geht an den Server, damit es behoben werden kann."
        assertTrue(ShadowToast.showedToast(note))
        waitFor("crash report sent") { !crash.exists() }
        // The reset lets the check below see only toasts from the second start.
        ShadowToast.reset()
        library()
        assertFalse(ShadowToast.showedToast(note))
        val log = File(TestEnv.data, "reports/${TestEnv.USER}/applog.txt").readText()
        // The server log must hold exactly one "ABSTURZ" entry followed by the crash text.
        assertEquals(1, Regex("ABSTURZ\njava.lang.IllegalStateException: Testabsturz").findAll(log).count())
    }

    /**
     * If the server refuses the report, crash.txt stays in place for a later attempt.
     */
    @Test fun crashKeptWhenReportFails() {
        val crash = File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "crash.txt")
        crash.writeText("Absturz")
        Api.setMode("own", TestEnv.base)          // not logged in: the server refuses the report
        runBlocking { Crash.sendPending() }
        assertTrue(crash.exists())
    }

    /**
     * A one-page PDF is saved under cloud/nc, and tapping "Nextcloud" starts CloudActivity with
     * pv=nc.
     */
    @Test fun cloudFileOpensInViewer() {
        val dir = File(TestEnv.data, "cloud/nc").apply { mkdirs() }
        PDDocument().use { it.addPage(PDPage()); it.save(File(dir, "Skript.pdf")) }
        TestEnv.online()
        val (main, _) = library()
        main.text("Nextcloud").performClick()
        val req = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("nc", req.getStringExtra("pv"))
        val cloud = Robolectric.buildActivity(CloudActivity::class.java, req).setup().get()
        val web = cloud.root().all().filterIsInstance<WebView>().first()
        assertEquals(TestEnv.base + "cloud.php?pv=nc", shadowOf(web).lastLoadedUrl)
        // What the page does in the WebView: follow the file's link, then call the bridge.
        fun page(u: String) = Api.http.newCall(Request.Builder().url(u).build()).execute().use { it.body!!.string() }
        // The link may have its ampersand HTML-escaped as &amp;. It is relative, so it is appended
        // to TestEnv.base.
        val link = Regex("cloud\\.php\\?pv=nc&(?:amp;)?take=[^\"']*Skript[^\"']*").find(page(TestEnv.base + "cloud.php?pv=nc"))!!.value
        // The take page embeds PdfstiftAndroid.open("…"), and group 1 captures the path it passes.
        val path = Regex("PdfstiftAndroid\\.open\\(\"([^\"]+)\"").find(page(TestEnv.base + link.replace("&amp;", "&")))!!.groupValues[1]
        (shadowOf(web).getJavascriptInterface("PdfstiftAndroid") as CloudActivity.Bridge).open(path)
        // Bridge.open finishes CloudActivity and returns the path in the "open" extra.
        assertTrue(cloud.isFinishing)
        val back = shadowOf(cloud).resultIntent
        assertEquals(path, back.getStringExtra("open"))
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, back)
        // The viewer is started with a plain start, not for a result. Its "path" extra must be the
        // chosen path.
        waitFor("viewer") { shadowOf(main).peekNextStartedActivity()?.component?.className == ViewerActivity::class.java.name }
        assertEquals(path, shadowOf(main).nextStartedActivity.getStringExtra("path"))
    }
}
