package de.sydaro.pdfstift

import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** C3/C8 page organiser, C7 form, C9 append, E2 edits without network; isPrefix, verify, 409. */
@RunWith(RobolectricTestRunner::class)
class PageOpsTest {
    private val sizes = { _: Int -> 200f to 500f }

    @Before fun online() = TestEnv.online()

    /** A PDF with pages of these widths (and a text field "Name"), on the stand-in and on the tablet. */
    private fun doc(name: String, ws: List<Float> = listOf(200f, 300f, 400f), form: Boolean = false): String {
        val f = File.createTempFile("src", ".pdf")
        PDDocument().use { d ->
            for (w in ws) d.addPage(PDPage(PDRectangle(w, 500f)))
            if (form) {
                val af = PDAcroForm(d).apply { defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
                    defaultAppearance = "/Helv 0 Tf 0 g" }
                d.documentCatalog.acroForm = af
                val tf = PDTextField(af).apply { partialName = "Name"; defaultAppearance = "/Helv 12 Tf 0 g" }
                tf.widgets[0].apply { rectangle = PDRectangle(20f, 400f, 150f, 20f); page = d.getPage(0); d.getPage(0).annotations.add(this) }
                af.fields.add(tf)
            }
            d.save(f)
        }
        val path = runBlocking { Api.upload("Dokumente", name, f) }.getJSONArray("saved").getString(0)
        f.copyTo(Store.pdfFile(path).apply { parentFile?.mkdirs() }, true)
        return path
    }
    private fun local(path: String) = Store.pdfFile(path)
    private fun server(path: String) = File.createTempFile("srv", ".pdf").also { runBlocking { Api.download(path, it) { _, _ -> } } }
    private fun widths(f: File) = PDDocument.load(f).use { d -> d.pages.map { it.mediaBox.width } }
    private fun rotation(f: File, i: Int) = PDDocument.load(f).use { it.getPage(i).rotation }
    private fun note(path: String) = runBlocking { Api.get("notes", mapOf("path" to path)) }.getJSONObject("strokes").getJSONObject("strich01")
    private fun addNote(path: String) = runBlocking {
        Api.post("sync", JSONObject().put("path", path).put("del", JSONArray()).put("add", JSONArray().put(
            JSONObject().put("id", "strich01").put("p", 0).put("t", "pen").put("pts", JSONArray(listOf(10, 20, 0.5))))))
    }

    @Test fun organiserMovesRotatesDeletesAndUndoes() = runBlocking {
        val path = doc("orga.pdf"); addNote(path)
        assertNull(PageOps.page(path, PageOps.Op("move", 0, 2), sizes))
        assertEquals(listOf(300f, 400f, 200f), widths(local(path)))
        assertEquals(listOf(300f, 400f, 200f), widths(server(path)))
        assertEquals(2, note(path).getInt("p"))
        assertNull(PageOps.page(path, PageOps.Op("rotate", 2, 90), sizes))
        assertEquals(90, rotation(local(path), 2)); assertEquals(90, rotation(server(path), 2))
        assertEquals(480.0, note(path).getJSONArray("pts").getDouble(0), 0.01)
        val before = local(path).readBytes()
        assertNull(PageOps.page(path, PageOps.Op("delete", 0), sizes))
        assertEquals(listOf(400f, 200f), widths(local(path))); assertEquals(listOf(400f, 200f), widths(server(path)))
        assertEquals(1, note(path).getInt("p"))
        assertNull(PageOps.undo(path))
        assertArrayEquals(before, local(path).readBytes())
        assertArrayEquals(before, server(path).readBytes())
        assertEquals(2, note(path).getInt("p"))
    }

    @Test fun fillFormAndAppendReachTheServer() = runBlocking {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val path = doc("formular.pdf", listOf(300f), form = true)
        fillForm(path, mapOf("Name" to "Anna"), Ui.Progress(a, "…"), a) {}
        for (f in listOf(local(path), server(path)))
            assertEquals("Anna", PDDocument.load(f).use { it.documentCatalog.acroForm.getField("Name").valueAsString })
        val other = doc("anhang.pdf", listOf(100f, 150f))
        append(a, LibFile(other, "Dokumente", "anhang.pdf", 0, 0), path) {}
        assertEquals(listOf(300f, 100f, 150f), widths(local(path)))
        assertEquals(listOf(300f, 100f, 150f), widths(server(path)))
    }

    @Test fun editsWithoutServerAreUploadedAtNextRefresh() {
        val path = doc("unterwegs.pdf"); addNote(path)
        val dead = ServerSocket(0).use { it.localPort }
        Api.setMode("own", "http://127.0.0.1:$dead/")
        runBlocking {
            assertNull(PageOps.page(path, PageOps.Op("move", 0, 2), sizes))
            assertNull(PageOps.page(path, PageOps.Op("delete", 0), sizes))
        }
        assertTrue(PageOps.hasDirty())
        assertEquals(listOf(400f, 200f), widths(local(path)))
        TestEnv.online()
        assertEquals(listOf(200f, 300f, 400f), widths(server(path)))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(TestEnv.waitFor { !PageOps.hasDirty() })
        assertEquals(listOf(400f, 200f), widths(server(path)))
        assertEquals(1, note(path).getInt("p"))
    }

    @Test fun tailOnAChangedServerCopyIsSentWhole() = runBlocking {
        val path = doc("anders.pdf")
        val f = File.createTempFile("anders", ".pdf").also { f -> PDDocument().use { it.addPage(PDPage()); it.save(f) } }
        Api.postForm("pageop", MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", path)
            .addFormDataPart("pdf", "x.pdf", f.asRequestBody("application/pdf".toMediaType())).build())
        val before = File.createTempFile("vorher", ".pdf").also { local(path).copyTo(it, true) }
        assertNull(PageOps.page(path, PageOps.Op("rotate", 0, 90), sizes))
        assertTrue(PageOps.isPrefix(before, local(path)))   // appended save: tried as a tail first
        assertArrayEquals(local(path).readBytes(), server(path).readBytes())
    }

    @Test fun prefixAndVerifyRules() {
        fun tmp(b: ByteArray) = File.createTempFile("b", ".bin").apply { writeBytes(b) }
        val a = tmp("%PDF-abc".toByteArray())
        assertTrue(PageOps.isPrefix(a, tmp("%PDF-abcdef".toByteArray())))
        assertFalse(PageOps.isPrefix(a, tmp("%PDF-abXdef".toByteArray())))
        assertFalse(PageOps.isPrefix(tmp("%PDF-abcdef".toByteArray()), a))
        val pdf = local(doc("pruefen.pdf"))
        assertTrue(PageOps.verify(pdf, 3))
        assertFalse(PageOps.verify(pdf, 2))
        assertFalse(PageOps.verify(tmp(pdf.readBytes().copyOf(pdf.length().toInt() / 2)), 3))
    }
}
