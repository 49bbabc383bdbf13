/*
 * Robolectric tests that drive the library's ⋮ menu and its presentations tab through a real
 * MainActivity, then check the effects in the local Store, in the server's data and in Android
 * services. Each test calls TestEnv.online and seeds the server through Api or Lib.upload. It
 * starts the library in its own folder with Lib.start, picks a menu entry by its item id through
 * Lib.menu, and answers the dialogs that follow with Lib.press. The results are read back through
 * Robolectric shadows: toasts, started intents, the package installer, the clipboard, the content
 * resolver and the WebView. Lib.settle runs after every test so that pending work does not spill
 * into the next test.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/** The library's menu and the presentations tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h1600dp")
class LibraryMenuTest {
    /**
     * A getter rather than a stored value, so every access returns the application of the test
     * that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Runs after each test, whether it passed or failed, so requests still under way and this
     * test's server prefs do not reach the next test.
     */
    @After fun tearDown() = Lib.settle()

    /**
     * Extracts the whole text of a stored PDF with PDFBox; mergeInTapOrder uses it to compare
     * where the page texts sit.
     */
    private fun text(p: String) = PDDocument.load(Store.pdfFile(p)).use { PDFTextStripper().getText(it) }

    @Test fun storageCountAndRemoveAll() {
        TestEnv.online()
        val ps = listOf(Lib.upload("Speicher", "Eins.pdf", "1"), Lib.upload("Speicher", "Zwei.pdf", "2"))
        // Downloads each uploaded file into its local PDF file and records its mtime and size with
        // Store.markLocal, so both count as local copies before the menu opens.
        for (f in Lib.files().filter { it.path in ps }) { runBlocking { Api.download(f.path, Store.pdfFile(f.path)) { _, _ -> } }; Store.markLocal(f.path, f.mtime, f.size) }
        val m = Lib.start("Speicher")
        // Menu item 2 opens a dialog that counts the PDFs on the tablet; only the start of its
        // sentence is matched.
        Lib.menu(m, 2)
        Lib.waitFor("dialog") { Lib.views(m).any { it is android.widget.TextView && it.text.startsWith("2 PDFs liegen auf dem Tablet") } }
        // The negative button of this dialog removes every local copy, so the count drops to 0 and
        // the first path is no longer local.
        Lib.press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(0, Store.localCount()); assertFalse(Store.hasLocal(ps[0]))
    }

    @Test fun updateDownloadsAndInstalls() {
        TestEnv.online()
        // A 4096-byte APK is placed in the server's data folder; its length is compared later with
        // the copy the app downloads into its cache.
        val apk = File(TestEnv.data, "android/pdfstift.apk").apply { parentFile.mkdirs(); writeBytes(ByteArray(4096) { it.toByte() }) }
        // The current version.json is kept in was and written back in finally, so versionCode 236
        // does not leak into later tests; Updater.latest is reset there as well.
        val ver = File(TestEnv.data, "android/version.json"); val was = ver.readText()
        ver.writeText(JSONObject().put("versionCode", 236).put("versionName", "1.0.236").put("notes", "Neu").toString())
        // Allows package install requests in Robolectric, so the update can reach an installer
        // session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        try {
            val m = Lib.start("Aktualisierung")
            // Two signs of the newer version are awaited, a header button and an offer shown at
            // start; the offer's dialog is dismissed before the menu is used.
            Lib.waitFor("header button") { Lib.has(m, "Update: 1.0.236") }
            Lib.waitFor("offer at start") { Lib.has(m, "Neue Version: 1.0.236") }
            Lib.dialog().dismiss()
            // Menu item 3 starts the update. The test waits for a PackageInstaller session, then
            // checks that the cached APK has the full 4096 bytes.
            Lib.menu(m, 3)
            val pi = app.packageManager.packageInstaller
            Lib.waitFor("session") { pi.allSessions.isNotEmpty() }
            assertEquals(apk.length(), File(app.cacheDir, "update/pdfstift.apk").length())
            // Failing the session drives the app's install result path, which must report it in a
            // toast that starts with "Update nicht installiert".
            shadowOf(pi).setSessionFails(pi.allSessions.first().sessionId)
            Lib.waitFor("receiver") { ShadowToast.getTextOfLatestToast()?.startsWith("Update nicht installiert") == true }
        } finally { ver.writeText(was); Updater.latest = null }
    }

    @Test fun keepAllPdfsOnTablet() {
        TestEnv.online()
        val ps = listOf(Lib.upload("Behalten", "Eins.pdf", "1"), Lib.upload("Behalten", "Zwei.pdf", "2"))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as not metered and registers plenty of free space for filesDir,
        // which are the conditions this keep-all run gets.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) })
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        val m = Lib.start("Behalten")
        // Menu item 5 toggles Offline.on: the first press turns it on and leads to every uploaded
        // PDF being fetched, and the second press turns it off.
        Lib.menu(m, 5)
        assertTrue(Offline.on)
        // Each uploaded path must be in the cached library and have a local copy that
        // Store.isCurrent accepts.
        Lib.waitFor("all local") { ps.all { p -> Store.files(Store.cachedLibrary()!!).first { it.path == p }.let(Store::isCurrent) } }
        Lib.menu(m, 5)
        assertFalse(Offline.on)
    }

    @Test fun createFromPdfAndPhotoWithEmptyName() {
        TestEnv.online()
        val m = Lib.start("Neu")
        val dir = Files.createTempDirectory("pick").toFile()
        val pdf = Lib.pdf("Deckblatt").copyTo(File(dir, "Deckblatt.pdf"))
        // A 60 × 80 PNG is written next to the PDF, so the picked clip holds one PDF and one
        // image.
        val png = File(dir, "Foto.png").apply { outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        Lib.menu(m, 8)
        // Menu item 8 starts a picker for a result. The test answers it with a ClipData that holds
        // both file URIs, the PDF first.
        val pick = shadowOf(m).nextStartedActivityForResult.intent
        val clip = ClipData.newRawUri("", Uri.fromFile(pdf)).apply { addItem(ClipData.Item(Uri.fromFile(png))) }
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, Intent().apply { clipData = clip })
        Lib.waitFor("name dialog") { Lib.has(m, "Name der neuen PDF") }
        Lib.field().setText("")                         // empty: the suggested name is used
        Lib.press(AlertDialog.BUTTON_POSITIVE)
        val p = Lib.viewer(m).getStringExtra("path")!!
        // The suggested name starts with "Neue PDF " in the current folder; the rest is not fixed,
        // so only the prefix is checked.
        assertTrue(p, p.startsWith("Neu/Neue PDF "))
        // Two pages, one from the one-page PDF and one from the photo.
        assertEquals(2, PDDocument.load(Store.pdfFile(p)).use { it.numberOfPages })
        // The new PDF must also be listed on the server, not only stored on the tablet.
        assertTrue(Lib.files().any { it.path == p })
    }

    @Test fun mergeInTapOrder() {
        TestEnv.online()
        Lib.upload("Zusammen", "Anfang.pdf", "Seite A"); Lib.upload("Zusammen", "Ende.pdf", "Seite E1", "Seite E2")
        val m = Lib.start("Zusammen")
        // Taps the row in the latest dialog's list whose label is the name, a spaced middle dot
        // and the folder, as in "Ende  ·  Zusammen".
        fun tap(label: String) { val list = Lib.dialog().window!!.decorView.all().filterIsInstance<ListView>().first()
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "$label  ·  Zusammen" }, 0) }
        Lib.menu(m, 9)
        tap("Ende")
        Lib.press(AlertDialog.BUTTON_POSITIVE)            // one PDF is not enough
        assertEquals("Bitte mindestens zwei PDFs wählen.", ShadowToast.getTextOfLatestToast())
        Lib.menu(m, 9)
        // Ende is tapped before Anfang. The merge follows tap order, so the name suggested next is
        // taken from Ende and Ende's pages come first.
        tap("Ende"); tap("Anfang")
        Lib.press(AlertDialog.BUTTON_POSITIVE)
        Lib.waitFor("name dialog") { Lib.has(m, "Name der neuen PDF") }
        assertEquals("Ende (zusammengefügt)", Lib.field().text.toString())
        Lib.press(AlertDialog.BUTTON_POSITIVE)
        val p = Lib.viewer(m).getStringExtra("path")!!
        assertEquals("Zusammen/Ende (zusammengefügt).pdf", p)
        val t = text(p)
        // Ende's last page must come before Anfang's page. If "Seite E2" were missing, indexOf
        // would give -1, which the range starting at 0 rejects.
        assertTrue(t, t.indexOf("Seite E2") in 0 until t.indexOf("Seite A"))
    }

    @Test fun settingsLoadedSavedAndPrefsRestored() {
        TestEnv.online()
        // Seeds the server prefs: settings keepVersions 3 and autoOcr true, and an app pref grid
        // in the stored form "b:false", which the later check reads back as false.
        runBlocking { Api.post("prefs", JSONObject().put("settings", JSONObject().put("keepVersions", 3).put("autoOcr", true))
            .put("app", JSONObject().put("grid", "b:false"))) }
        // Builds a separate MainActivity that acts as a first start on a new install.
        Robolectric.buildActivity(MainActivity::class.java).setup()   // a new install: restores, recreates
        Lib.waitFor("restored") { ShadowToast.showedToast("Deine Einstellungen sind wieder da.") }
        assertFalse(Store.prefs().getBoolean("grid", true))
        // The server settings reach Settings some time after the restore, so this is awaited on
        // its own.
        Lib.waitFor("settings loaded") { Settings.keepVersions == 3 }
        val m = Lib.start("Optionen")
        // Menu item 10 opens the settings dialog. Unchecking the automatic scan box and saving
        // must write autoOcr false back to the server.
        Lib.menu(m, 10)
        (Lib.dialog().window!!.decorView.all().first { it is CheckBox && it.text.startsWith("Scans automatisch") } as CheckBox).isChecked = false
        Lib.press(AlertDialog.BUTTON_POSITIVE)
        Lib.waitFor("saved") { ShadowToast.showedToast("Einstellungen gespeichert – gilt auf allen Geräten.") }
        assertFalse(runBlocking { Api.get("prefs") }.getJSONObject("settings").getBoolean("autoOcr"))
    }

    @Test fun usageReportCopied() {
        TestEnv.online()
        val m = Lib.start("Nutzung")
        // One usage event named Stift is tracked, so the report has content to look for.
        Usage.track("tool", "Stift")
        Lib.menu(m, 11)
        Lib.waitFor("report") { Lib.has(m, "Bericht für Verbesserungen") }
        Lib.press(AlertDialog.BUTTON_POSITIVE)
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard must hold exactly the server's usage report for 30 days, and that report
        // must contain the tracked event.
        assertEquals(clip, runBlocking { Api.text("usagereport", mapOf("days" to "30")) })
        assertTrue(clip, clip.contains("Stift"))
    }

    @Test fun helpOpensInBrowser() {
        TestEnv.online()
        val m = Lib.start("Hilfe")
        Lib.menu(m, 12)
        val i = shadowOf(m).nextStartedActivity
        // Help is an ACTION_VIEW intent for hilfe.html under the server base, so it opens outside
        // the app.
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals(TestEnv.base + "hilfe.html", i.dataString)
    }

    @Test fun errorReportNeedsText() {
        TestEnv.online()
        val m = Lib.start("Meldung")
        Lib.menu(m, 7)
        Lib.waitFor("dialog") { Lib.has(m, "Fehler melden") }
        Lib.press(AlertDialog.BUTTON_POSITIVE)   // nothing written yet
        // An empty text is refused with an error on the field and the dialog stays open, so the
        // same field can be filled in next.
        assertEquals("Bitte kurz beschreiben.", Lib.field().error?.toString())
        Lib.field().setText("Liste springt nach oben")
        Lib.press(AlertDialog.BUTTON_POSITIVE)
        Lib.waitFor("sent") { ShadowToast.showedToast("Danke! Die Meldung ist angekommen.") }
        // The sent text is looked for anywhere below the server's data folder. Only files under
        // 100 000 bytes are read, so large files are not loaded whole.
        assertTrue(TestEnv.data.walkTopDown().any { it.isFile && it.length() < 100_000 && it.readText().contains("Liste springt nach oben") })
    }

    @Test fun decksListNewDeckAndDeckPage() {
        TestEnv.online()
        // Two decks are created on the server before the tab opens, so both titles must show up in
        // the list.
        runBlocking { for (t in listOf("Mikro Woche 1", "Mikro Woche 2")) Api.post("decknew", JSONObject().put("title", t)) }
        val m = Lib.start("Vortrag")
        Lib.find(m, "Präsentationen")!!.performClick()
        Lib.waitFor("decks") { Lib.has(m, "Mikro Woche 1") && Lib.has(m, "Mikro Woche 2") }
        Lib.row(m, "Neue Präsentation").performClick()
        Lib.field().setText("")                         // no title: "Neue Präsentation"
        Lib.press(AlertDialog.BUTTON_POSITIVE)
        // Creating the deck starts DeckActivity, and the path in its intent is used below to check
        // the URL the WebView loads.
        Lib.waitFor("deck") { shadowOf(m).peekNextStartedActivity()?.component?.className == DeckActivity::class.java.name }
        val i = shadowOf(m).nextStartedActivity
        val path = i.getStringExtra("path")!!
        assertTrue(runBlocking { Api.get("decks") }.toString().contains("Neue Präsentation"))
        val d = Robolectric.buildActivity(DeckActivity::class.java, i).setup().get()
        val web = d.window.decorView.all().filterIsInstance<WebView>().first()
        // The page loads the server base with android=1 and the URL-encoded path as open, and a
        // cookie must already be set for that base.
        assertEquals(TestEnv.base + "?android=1&open=" + URLEncoder.encode(path, "UTF-8"), shadowOf(web).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(TestEnv.base).orEmpty().isNotEmpty())
        (shadowOf(web).getJavascriptInterface("PdfstiftAndroid") as DeckActivity.Bridge).save("Folien/1.pdf", "application/pdf", "JVBERi0=")
        // Saving through the JavaScript bridge puts the file into Downloads with the slash in its
        // name turned into an underscore, as both the toast and the MediaStore insert show.
        Lib.waitFor("saved") { ShadowToast.showedToast("Gespeichert in „Download“: Folien_1.pdf") }
        assertEquals("Folien_1.pdf", shadowOf(d.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Back does not close at once: it first evaluates PDFSTIFT_DECK.flush in the page.
        @Suppress("DEPRECATION") d.onBackPressed()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("PDFSTIFT_DECK.flush"))
        // Answering the flush callback with "0" is what lets the activity finish.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(d.isFinishing)
    }
}
