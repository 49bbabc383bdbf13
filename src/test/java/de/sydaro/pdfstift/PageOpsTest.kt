/*
 * Tests PageOps' page edits on a PDF held both on the test server and on the tablet. doc gives
 * each page a distinct width, so page order after an edit can be read back from the widths, and
 * both copies start byte for byte equal. Edits come either through ViewerActivity's page strip and
 * menu, or from PageOps.page called directly inside TestEnv.await. Checks then compare the two
 * copies' bytes, widths and rotations, and where the single note "strich01" ends up. The @After
 * hook flushes dirty edits, so no test leaves PageOps busy for the next.
 */
package de.sydaro.pdfstift

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import de.sydaro.pdfstift.Wz.server
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The page organiser (rotate, delete, undo; notes follow), append, edits without network;
 *  isPrefix, verify, 409 → whole file. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class PageOpsTest {
    /**
     * Every page is reported as 200 by 500 to PageOps.page.
     */
    private val sizes = { _: Int -> 200f to 500f }

    @Before fun start() = Wz.start()
    /** An edit still finishing (notes after the upload) holds PageOps' lock: let it end in this test. */
    @After fun settle() { TestEnv.await { PageOps.flushDirty() } }

    /** A PDF with pages of these widths, on the stand-in and on the tablet. */
    private fun doc(name: String, ws: List<Float> = listOf(200f, 300f, 400f)): String {
        val f = File.createTempFile("src", ".pdf")
        // Page i gets width ws[i] and height 500; the widths are how tests tell pages apart.
        PDDocument().use { d -> for (w in ws) d.addPage(PDPage(PDRectangle(w, 500f))); d.save(f) }
        // The upload response lists the saved path first; that path names the same file on the
        // server and in Store.
        val path = runBlocking { Api.upload("Dokumente", name, f) }.getJSONArray("saved").getString(0)
        // Overwrites any older local copy, so both sides hold identical bytes.
        f.copyTo(Store.pdfFile(path).apply { parentFile?.mkdirs() }, true)
        return path
    }
    private fun local(path: String) = Store.pdfFile(path)
    private fun widths(f: File) = PDDocument.load(f).use { d -> d.pages.map { it.mediaBox.width } }
    private fun rotation(f: File, i: Int) = PDDocument.load(f).use { it.getPage(i).rotation }
    /**
     * Reads the one note every test adds; getJSONObject throws if it is gone.
     */
    private fun note(path: String) = runBlocking { Api.get("notes", mapOf("path" to path)) }.getJSONObject("strokes").getJSONObject("strich01")
    private fun addNote(path: String, page: Int = 0) = runBlocking {
        // A "sync" with nothing to delete adds one pen stroke on [page] at point (10, 20) with 0.5
        // as its third value.
        Api.post("sync", JSONObject().put("path", path).put("del", JSONArray()).put("add", JSONArray().put(
            JSONObject().put("id", "strich01").put("p", page).put("t", "pen").put("pts", JSONArray(listOf(10, 20, 0.5))))))
    }
    private fun dlg() = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog
    private fun open(path: String): ViewerActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java).putExtra("path", path)
        return Robolectric.buildActivity(ViewerActivity::class.java, i).setup().get()
            .also { a -> assertTrue(TestEnv.waitFor { a.path == path && a.doc.pageCount > 0 }) }
    }
    /** The viewer's menu (the "⋯" outside the page strip). */
    private fun menu(a: ViewerActivity, item: String) {
        // Page-strip entries have their own "⋯" inside the RecyclerView, so only one outside it is
        // the viewer's menu.
        a.window.decorView.all().first { v -> v is TextView && v.isShown && v.text == "⋯" &&
            generateSequence(v.parent) { it.parent }.none { it is RecyclerView } }.performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        // The title must match exactly, unlike Nb.menu's prefix match.
        val mi = (0 until pm.menu.size()).map { pm.menu.getItem(it) }.first { it.title == item }
        org.robolectric.Shadows.shadowOf(pm).onMenuItemClickListener.onMenuItemClick(mi)
    }
    /** Item [k] of the "⋯" menu of page [i] in the page strip. */
    private fun pageMenu(a: ViewerActivity, i: Int, k: Int) {
        a.showThumbs()
        val rv = a.window.decorView.all().first { it is RecyclerView } as RecyclerView
        // Waits until the strip has bound page [i].
        assertTrue(TestEnv.waitFor { rv.findViewHolderForAdapterPosition(i) != null })
        ((rv.findViewHolderForAdapterPosition(i)!!.itemView as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        dlg().listView.performItemClick(null, k, k.toLong())
    }

    @Test fun organiserDeletesRotatesAndUndoesWithTheNotes() {
        val path = doc("orga.pdf"); addNote(path, 2)
        val a = open(path)
        // Item 2 of page 0's menu, confirmed with the positive button.
        pageMenu(a, 0, 2); dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // Löschen
        // Widths 200, 300, 400 become 300, 400 on both copies.
        assertTrue(TestEnv.waitFor { widths(server(path)) == listOf(300f, 400f) && widths(local(path)) == listOf(300f, 400f) })
        // The note was on page 2 and moves to page 1 once the page before it is gone.
        assertEquals(1, note(path).getInt("p"))
        val before = local(path).readBytes()
        pageMenu(a, 1, 0)                                                                // Nach rechts drehen
        assertTrue(TestEnv.waitFor { rotation(server(path), 1) == 90 && PageOps.undoOf(path)?.label == "Drehen" })
        assertEquals(90, rotation(local(path), 1))
        // Rotating the 400 by 500 page a quarter turn right maps (x, y) to (500 - y, x), so (10,
        // 20) becomes (480, 10).
        assertEquals(listOf(480.0, 10.0), note(path).getJSONArray("pts").let { p -> listOf(p.getDouble(0), p.getDouble(1)) })
        menu(a, "Rückgängig: Drehen")
        // Undo restores the local file byte for byte and puts the note back.
        assertTrue(TestEnv.waitFor { local(path).readBytes().contentEquals(before) })
        assertArrayEquals(before, server(path).readBytes())
        assertEquals(listOf(10.0, 20.0), note(path).getJSONArray("pts").let { p -> listOf(p.getDouble(0), p.getDouble(1)) })
    }

    @Test fun appendedPdfReachesTheServer() {
        val path = doc("vorn.pdf", listOf(300f)); doc("anhang.pdf", listOf(100f, 150f))
        // Stores the library, so the append dialog can list "anhang".
        runBlocking { Store.saveLibrary(Api.get("list")) }
        val a = open(path)
        menu(a, "PDF anhängen …")
        val list = dlg().window!!.decorView.all().first { it is ListView } as ListView
        // Entries are named without ".pdf".
        val k = (0 until list.count).first { list.getItemAtPosition(it) == "anhang" }
        list.performItemClick(null, k, k.toLong())
        assertTrue(TestEnv.waitFor { widths(server(path)) == listOf(300f, 100f, 150f) && widths(local(path)) == listOf(300f, 100f, 150f) })
    }

    @Test fun editsWithoutServerAreUploadedAtNextRefresh() {
        val path = doc("unterwegs.pdf"); addNote(path)
        // Binding port 0 takes a free port, which is closed again at once, so nothing listens
        // there.
        val dead = ServerSocket(0).use { it.localPort }
        Api.setMode("own", "http://127.0.0.1:$dead/")
        // Moving page 0 to position 2 turns widths 200, 300, 400 into 300, 400, 200; deleting page
        // 0 then leaves 400, 200.
        assertNull(TestEnv.await { PageOps.page(path, PageOps.Op("move", 0, 2), sizes) })
        assertNull(TestEnv.await { PageOps.page(path, PageOps.Op("delete", 0), sizes) })
        assertTrue(PageOps.hasDirty())
        assertEquals(listOf(400f, 200f), widths(local(path)))
        TestEnv.online()
        // The server still holds the untouched file.
        assertEquals(listOf(200f, 300f, 400f), widths(server(path)))
        // Starting MainActivity sends the pending edits, as a refresh does.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(TestEnv.waitFor { !PageOps.hasDirty() })
        assertEquals(listOf(400f, 200f), widths(server(path)))
        // Moved from page 0 to 2 and shifted to 1 by the delete, the note follows the pages.
        assertEquals(1, note(path).getInt("p"))
    }

    @Test fun tailOnAChangedServerCopyIsSentWhole() {
        val path = doc("anders.pdf")
        val f = File.createTempFile("anders", ".pdf").also { f -> PDDocument().use { it.addPage(PDPage()); it.save(f) } }
        // Replaces the server's file with a different one-page PDF, so the local copy no longer
        // matches it.
        runBlocking { Api.postForm("pageop", MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", path)
            .addFormDataPart("pdf", "x.pdf", f.asRequestBody("application/pdf".toMediaType())).build()) }
        val before = File.createTempFile("vorher", ".pdf").also { local(path).copyTo(it, true) }
        assertNull(TestEnv.await { PageOps.page(path, PageOps.Op("rotate", 0, 90), sizes) })
        assertTrue(PageOps.isPrefix(before, local(path)))   // appended save: tried as a tail first
        // Identical bytes show the whole local file was sent after the tail did not fit.
        assertArrayEquals(local(path).readBytes(), server(path).readBytes())
    }

    @Test fun prefixAndVerifyRules() {
        fun tmp(b: ByteArray) = File.createTempFile("bytes", ".bin").apply { writeBytes(b) }
        val a = tmp("%PDF-abc".toByteArray())
        // isPrefix holds when the second file begins with all bytes of the first.
        assertTrue(PageOps.isPrefix(a, tmp("%PDF-abcdef".toByteArray())))
        // One differing byte breaks the prefix.
        assertFalse(PageOps.isPrefix(a, tmp("%PDF-abXdef".toByteArray())))
        // A longer first file is never a prefix of a shorter one.
        assertFalse(PageOps.isPrefix(tmp("%PDF-abcdef".toByteArray()), a))
        val pdf = local(doc("pruefen.pdf"))
        // verify checks the expected page count: 3 passes, 2 fails.
        assertTrue(PageOps.verify(pdf, 3))
        assertFalse(PageOps.verify(pdf, 2))
        // A file cut to half its length fails even with the right count.
        assertFalse(PageOps.verify(tmp(pdf.readBytes().copyOf(pdf.length().toInt() / 2)), 3))
    }
}
