package de.sydaro.pdfstift

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class ToolsTest {
    @Before fun online() = TestEnv.online()

    private fun upload(name: String, make: (PDDocument) -> Unit): String {
        val f = File.createTempFile("quelle", ".pdf"); PDDocument().use { make(it); it.save(f) }
        return runBlocking { Api.upload("Werkzeuge", name, f) }.getJSONArray("saved").getString(0)
    }
    private fun lines(d: PDDocument, vararg rows: Triple<String, Float, Float>, bold: Boolean = false) {
        val p = PDPage(); d.addPage(p)
        PDPageContentStream(d, p).use { cs -> for ((t, x, y) in rows) {
            cs.beginText(); cs.setFont(if (bold && y > 700) PDType1Font.HELVETICA_BOLD else PDType1Font.HELVETICA, if (y > 700) 20f else 11f)
            cs.newLineAtOffset(x, y); cs.showText(t); cs.endText() } }
    }
    private fun viewer(path: String): ViewerActivity {
        val a = Robolectric.buildActivity(ViewerActivity::class.java, Intent().putExtra("path", path)).setup().get()
        assertTrue(TestEnv.waitFor { a.doc.pageCount > 0 && a.doc.width > 0 })
        return a
    }
    private fun View.all(): List<View> = listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun tool(a: ViewerActivity, label: String) {
        a.window.decorView.all().first { it is TextView && it.text == "Werkzeuge" }.performClick()
        var v = dialog().window!!.decorView.all().first { it is TextView && it.text == label }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }
    private fun item(label: String) { val l = dialog().listView
        l.performItemClick(null, (0 until l.count).first { l.adapter.getItem(it).toString() == label }, 0) }
    private fun text(f: File) = PDDocument.load(f).use { PDFTextStripper().getText(it) }

    @Test fun exportWritesOfficeFiles() {
        val path = upload("bericht.pdf") { d ->
            lines(d, Triple("Jahresbericht", 72f, 750f), Triple("Name", 72f, 650f), Triple("Betrag", 300f, 650f),
                Triple("Äpfel", 72f, 630f), Triple("12,50", 300f, 630f), bold = true)
            lines(d, Triple("Zweite Seite Fazit", 72f, 650f))
        }
        val t0 = System.currentTimeMillis()
        val a = viewer(path)
        println("open took " + (System.currentTimeMillis() - t0))
        val share = File(a.cacheDir, "share")
        for ((label, ext) in listOf("Word-Datei (.docx) – Text zum Weiterbearbeiten" to "docx",
                "Excel-Datei (.xlsx) – Tabellen und Zahlen, eine Tabelle je Seite" to "xlsx", "PowerPoint (.pptx) – eine Folie je Seite" to "pptx")) {
            tool(a, "Exportieren"); item(label)
            val f = File(share, "bericht.$ext")
            val t0 = System.currentTimeMillis()
            assertTrue(TestEnv.waitFor(30000) { org.robolectric.Shadows.shadowOf(a).nextStartedActivity != null })
            println("took " + (System.currentTimeMillis() - t0))
            ZipFile(f).use { z -> println(ext + ": " + z.entries().toList().map { it.name }) 
                z.entries().toList().filter { it.name.endsWith(".xml") }.forEach { println(it.name + " " + String(z.getInputStream(it).readBytes()).take(600)) } }
        }
    }
}
