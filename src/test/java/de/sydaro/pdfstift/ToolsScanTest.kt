/*
 * Runs the viewer's scan tools on PDFs whose pages are only a JPEG photo of text, then checks the
 * file the server holds afterwards. Each test builds its PDF with PDFBox and uploads it through
 * Wz.upload. It opens the file in the viewer and taps through the tool dialogs by their visible
 * text. Wz.onServer then polls the downloaded copy until it meets the condition. Wz.start before
 * each test switches automatic OCR off, and Wz.settle after it waits for the app's background
 * jobs, so no test sees another test's edit left half done.
 */
package de.sydaro.pdfstift

import android.content.DialogInterface.BUTTON_POSITIVE
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.contentstream.operator.Operator
import org.apache.pdfbox.pdfparser.PDFStreamParser
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** "Werkzeuge" on scanned pages and the automatic OCR on open: OCR (tesseract behind the ML Kit stand-in), redaction, scan
 *  clean-up and image editing, through the viewer against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class ToolsScanTest {
    @Before fun start() = Wz.start()
    @After fun settle() = Wz.settle()

    /** A Letter page that is only a photo of [words] (one line each), like a scanner makes it. */
    private fun scan(d: PDDocument, vararg words: String) {
        // 1275 × 1650 pixels is the 612 × 792 point Letter page at 150 dpi (612 · 150 / 72 =
        // 1275), so the drawImage call below fills the page without distortion.
        val img = BufferedImage(1275, 1650, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(0xF4F1EA); fillRect(0, 0, 1275, 1650); color = Color(0x202020)
            // Line i has its baseline at 300 + 140·i pixels from the top, so two words lines sit
            // at 300 and 440.
            font = Font(Font.SANS_SERIF, Font.BOLD, 64); words.forEachIndexed { i, t -> drawString(t, 150, 300 + 140 * i) }; dispose() }
        // The text is saved as a JPEG and placed as an image, so the page has no text operators
        // and any text found later comes from recognition.
        val jpg = ByteArrayOutputStream().also { ImageIO.write(img, "jpeg", it) }.toByteArray()
        val p = PDPage(); d.addPage(p)
        PDPageContentStream(d, p).use { it.drawImage(JPEGFactory.createFromByteArray(d, jpg), 0f, 0f, 612f, 792f) }
    }
    /**
     * Counts the Do operators in page i's own content stream, that is the XObjects the page paints
     * itself; images nested inside form XObjects are not counted.
     */
    private fun images(f: java.io.File, i: Int) = PDDocument.load(f).use { d ->
        PDFStreamParser(d.getPage(i)).apply { parse() }.tokens.count { (it as? Operator)?.name == "Do" } }

    @Test fun ocrMakesTheScanSearchable() = with(Wz) {
        val path = upload("scan.pdf") { scan(it, "HALLO SCANNER", "ZWEITE ZEILE") }
        val a = viewer(path)
        tool(a, "Scans optimieren"); item(dialog("Scans optimieren (Text erkennen)"), "Alle Seiten ohne Text (Scans)")
        onServer(path) { f -> text(f).let { it.contains("HALLO") && it.contains("SCANNER") && it.contains("ZEILE") } }
        assertEquals(1, images(server(path), 0))            // the scan itself stays
    }

    @Test fun scanIsRecognizedOnOpenWhenAutoOcrIsOn() = with(Wz) {
        // This is set after Wz.start has switched it off and before the viewer opens, because this
        // test expects recognition to start on open.
        Settings.autoOcr = true
        val path = upload("auto.pdf") { scan(it, "AUTOMATISCH ERKANNT") }
        viewer(path)
        onServer(path) { f -> text(f).contains("AUTOMATISCH") }
    }

    @Test fun findAndRedactRemovesTheTextForGood() = with(Wz) {
        // Both rows lie below y 700, so page sets them in regular 12 pt Helvetica.
        val path = upload("akte.pdf") { d -> page(d, Triple("Vertraulich Geheimnummer 4711", 72f, 650f), Triple("Dieser Satz bleibt lesbar", 72f, 500f)) }
        val a = viewer(path)
        tool(a, "Suchen & Schwärzen")
        val s = dialog("Suchen und schwärzen"); edits(s)[0].setText("Geheimnummer 4711"); ok(s)
        // Waits until the search has marked exactly one rectangle on page 0 before Anwenden is
        // pressed.
        assertTrue(waitFor { a.doc.pickRects[0]?.size == 1 })
        click(a.window.decorView, "Anwenden")
        ok(dialog("Endgültig schwärzen?"), BUTTON_POSITIVE)
        onServer(path) { f -> text(f).let { !it.contains("Geheimnummer") && !it.contains("4711") && it.contains("bleibt") } }
        // Settings.redactPurge (on by default): the unredacted earlier versions are gone from the server.
        assertTrue(waitFor { runBlocking { Api.get("versions", mapOf("path" to path)) }.getJSONArray("versions").length() == 0 })
    }

    @Test fun scanFixDropsBlankPageAndImageEditDeletes() = with(Wz) {
        // Page 2 is an empty PDPage between two scans; clean-up is expected to leave 2 pages, so
        // only the blank one may go.
        val path = upload("stapel.pdf") { d -> scan(d, "ERSTE SEITE", "MIT TEXT"); d.addPage(PDPage()); scan(d, "DRITTE SEITE", "MIT VIEL TEXT") }
        val a = viewer(path)
        tool(a, "Scans aufbereiten"); ok(dialog("Scans aufbereiten"))
        onServer(path) { f -> PDDocument.load(f).use { it.numberOfPages == 2 } }

        assertTrue(waitFor { a.doc.pageCount == 2 })
        tool(a, "Bilder bearbeiten")
        // Once the blank page is gone, index 1 is the former third page; 306, 396 is the middle of
        // the 612 × 792 page.
        a.doc.goTo(1); a.doc.onPickTap(1, 306f, 396f)                 // on the photo of page 2
        assertTrue(waitFor { a.doc.pickSel != null }); click(a.window.decorView, "Löschen")
        ok(dialog("Bild löschen?"))
        // The deleted photo was page 2's only painted image, so its Do count drops to 0.
        onServer(path) { f -> images(f, 1) == 0 }
    }
}
