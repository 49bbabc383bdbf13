/*
 * Holds the Wz helpers that the tool and viewer tests share, and the ToolsTest cases built on
 * them. waitFor steps Robolectric's main looper until a condition holds. upload and page build
 * PDFs with PDFBox and send them through Api, and viewer opens ViewerActivity on a stored path.
 * dialog, click, tool, item, edits and ok find and press widgets by their visible text. server and
 * text download and read the stored copy, onServer polls it, and screen gathers what the app
 * showed so a failed assertion can report it.
 */
package de.sydaro.pdfstift

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.zip.ZipFile
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.text.PDFTextStripper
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Helpers for the "Werkzeuge" tests: PDFs on the stand-in, the viewer, the tool menu and dialogs. */
object Wz {
    /** Runs the main looper (and its clock) until [done] holds. */
    fun waitFor(ms: Long = 60000, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time. Each round idles the main looper for 20 ms of its
        // clock, checks done, then sleeps 20 ms so background threads can move on; the 60000 ms
        // default therefore allows at most 3000 rounds. done is first checked only after one idle
        // step, and the method returns false instead of failing, so callers wrap it in assertTrue.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if (done()) return true; Thread.sleep(20) }
        return false
    }
    /** The stand-in, logged in; no automatic OCR on open (its own test switches it on). */
    fun start() { TestEnv.online(); Settings.autoOcr = false; files() }
    /** FileProvider keeps the first test's cache folder in a static map, but each test has its own. */
    fun files() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    /** Lets the tools' background work end, so no change stays half done into the next test. */
    fun settle() { waitFor { Store.scope.coroutineContext[Job]!!.children.none { it.isActive } } }
    /** Uploads the PDF that [make] builds into "Werkzeuge"; gives its library path. */
    fun upload(name: String, make: (PDDocument) -> Unit): String {
        // make fills a fresh document that is saved to a temporary file. The server's answer lists
        // the stored paths under saved, and the first one is returned.
        val f = File.createTempFile("quelle", ".pdf"); PDDocument().use { make(it); it.save(f) }
        return runBlocking { Api.upload("Werkzeuge", name, f) }.getJSONArray("saved").getString(0)
    }
    /** A Letter page with text rows (text, x, y from the bottom); rows above y 700 set large and bold. */
    fun page(d: PDDocument, vararg rows: Triple<String, Float, Float>) {
        val p = PDPage(); d.addPage(p)
        // Each row gets its own text object, so newLineAtOffset places it at x, y from the page
        // origin rather than from the previous row.
        PDPageContentStream(d, p).use { cs -> for ((t, x, y) in rows) {
            cs.beginText(); cs.setFont(if (y > 700) PDType1Font.HELVETICA_BOLD else PDType1Font.HELVETICA, if (y > 700) 20f else 12f)
            cs.newLineAtOffset(x, y); cs.showText(t); cs.endText() } }
    }
    fun viewer(path: String): ViewerActivity {
        // The activity gets the path as its extra and runs through setup. The wait needs both a
        // page count and a laid-out width; otherwise assertTrue fails after 30 s.
        val a = Robolectric.buildActivity(ViewerActivity::class.java, Intent().putExtra("path", path)).setup().get()
        assertTrue(waitFor(30000) { a.doc.pageCount > 0 && a.doc.width > 0 })
        return a
    }
    /** Waits for a shown dialog that holds the text [t]. */
    fun dialog(t: String): AlertDialog { var d: AlertDialog? = null
        // Takes the last showing dialog that holds a TextView with exactly this text. A matching
        // dialog that is not an AlertDialog makes the cast throw.
        assertTrue("dialog „$t“", waitFor(60000) { d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing &&
            it.window!!.decorView.all().any { v -> v is TextView && v.text.toString() == t } } as AlertDialog?; d != null })
        return d!! }
    /**
     * Finds the first TextView with exactly this text, then climbs to the nearest ancestor that
     * has a click listener, so labels inside clickable rows or tiles can be pressed. first throws
     * if no such text exists.
     */
    fun click(root: View, t: String) { var v = root.all().first { it is TextView && it.text.toString() == t }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick() }
    /** Werkzeuge → [label]. */
    fun tool(a: ViewerActivity, label: String) { click(a.window.decorView, "Werkzeuge"); click(dialog("Werkzeuge").window!!.decorView, label) }
    fun item(d: AlertDialog, label: String) { val l = d.listView
        // Clicks the adapter position whose item string equals label; first throws
        // NoSuchElementException if no entry matches.
        l.performItemClick(null, (0 until l.count).first { l.adapter.getItem(it).toString() == label }, 0) }
    /**
     * Returns the EditTexts in view-tree order, and the tests address fields by that index.
     */
    fun edits(d: AlertDialog) = d.window!!.decorView.all().filterIsInstance<EditText>()
    fun ok(d: AlertDialog, which: Int = BUTTON_POSITIVE) = d.getButton(which).performClick()
    fun server(path: String) = File.createTempFile("server", ".pdf").also { runBlocking { Api.download(path, it) { _, _ -> } } }
    fun text(f: File, pw: String = "") = PDDocument.load(f, pw).use { PDFTextStripper().getText(it) }
    /** Waits until the stand-in's copy of [path] satisfies [cond]. */
    fun onServer(path: String, cond: (File) -> Boolean) { var next = 0L
        // Downloads at most once per 500 ms. next moves on after each check, and until that time
        // has passed, && skips the download. For example, with next at 0 the first round downloads
        // at once, and the next download waits 500 ms.
        val ok = waitFor(60000) { System.currentTimeMillis() > next && cond(server(path)).also { next = System.currentTimeMillis() + 500 } }
        assertTrue(screen(), ok) }
    /** What the app showed last, and its error log on the stand-in, for a failing wait. */
    fun screen() = "toast: " + ShadowToast.getTextOfLatestToast() + "; dialogs: " + ShadowDialog.getShownDialogs().filter { it.isShowing }
        .joinToString(" | ") { d -> d.window!!.decorView.all().filterIsInstance<TextView>().joinToString(", ") { it.text } } +
        File(TestEnv.data, "reports/anna/applog.txt").let { if (it.isFile) "; log: " + it.readText().take(3000) else "" }
    /** The file handed to the share chooser. */
    fun shared(a: ViewerActivity): File { val ok = waitFor(60000) { shadowOf(a).peekNextStartedActivity() != null }; assertTrue(screen(), ok)
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return File(a.cacheDir, "share/" + send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!.substringAfterLast('/')) }
}

/** "Werkzeuge" on text PDFs and forms, through the viewer against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class ToolsTest {
    @Before fun start() = Wz.start()
    @After fun settle() = Wz.settle()

    @Test fun exportWritesDocxXlsxPptx() = with(Wz) {
        // Page 1 has a large title at y 750 and a two-column table (Name/Betrag, Äpfel/12,50) at x
        // 72 and 300; page 2 holds one regular line.
        val a = viewer(upload("bericht.pdf") { d ->
            page(d, Triple("Jahresbericht", 72f, 750f), Triple("Name", 72f, 650f), Triple("Betrag", 300f, 650f),
                Triple("Äpfel", 72f, 630f), Triple("12,50", 300f, 630f))
            page(d, Triple("Fazit auf Seite zwei", 72f, 650f))
        })
        // Reads every entry of the shared zip as text, including the JPEG slide images, whose
        // decoded length serves only as a rough size.
        fun export(label: String): Map<String, String> { tool(a, "Exportieren"); item(dialog("Exportieren"), label)
            return ZipFile(shared(a)).use { z -> z.entries().toList().associate { it.name to String(z.getInputStream(it).readBytes()) } } }
        val docx = export("Word-Datei (.docx) – Text zum Weiterbearbeiten")
        assertTrue(docx.keys.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "word/document.xml")))
        val body = docx.getValue("word/document.xml")
        assertTrue(body.contains("<w:b/><w:sz w:val=\"40\"/></w:rPr><w:t xml:space=\"preserve\">Jahresbericht</w:t>"))
        assertTrue(body.contains("<w:pageBreakBefore/></w:pPr><w:r><w:rPr><w:sz w:val=\"24\"/></w:rPr><w:t xml:space=\"preserve\">Fazit auf Seite zwei"))
        val xlsx = export("Excel-Datei (.xlsx) – Tabellen und Zahlen, eine Tabelle je Seite")
        assertTrue(xlsx.getValue("xl/workbook.xml").contains("<sheet name=\"Seite 2\""))
        val sheet = xlsx.getValue("xl/worksheets/sheet1.xml")
        // Rows follow the page's lines from the top: the title takes row 1, so Name/Betrag is row
        // 2 and Äpfel/12,50 is row 3. 12,50, written with a decimal comma, is stored as the number
        // 12.50 rather than as text.
        assertTrue(sheet.contains("<c r=\"B2\" t=\"inlineStr\"><is><t xml:space=\"preserve\">Betrag</t>"))
        assertTrue(sheet.contains("<c r=\"A3\" t=\"inlineStr\"><is><t xml:space=\"preserve\">Äpfel</t>") && sheet.contains("<c r=\"B3\"><v>12.50</v>"))
        val pptx = export("PowerPoint (.pptx) – eine Folie je Seite")
        assertTrue(pptx.getValue("ppt/presentation.xml").contains("<p:sldId id=\"257\" r:id=\"rId3\"/>"))
        assertTrue(pptx.keys.containsAll(listOf("ppt/slides/slide2.xml", "ppt/media/seite2.jpeg", "ppt/theme/theme1.xml", "ppt/slideMasters/slideMaster1.xml")))
        // More than 5000 decoded characters shows the first page was drawn into its slide image.
        assertTrue(pptx.getValue("ppt/media/seite1.jpeg").length > 5000)
    }

    @Test fun headerFooterStampAndBookmark() = with(Wz) {
        val path = upload("stempel.pdf") { d -> page(d, Triple("Erste", 72f, 650f)); page(d, Triple("Zweite", 72f, 650f)) }
        val a = viewer(path)
        tool(a, "Kopf-/Fußzeile & Wasserzeichen")
        val hf = dialog("Kopf-/Fußzeile, Seitenzahlen, Wasserzeichen")
        // Field 0 is the header and field 2 the watermark; field 1 stays as it is. The check below
        // expects {datei} to become the file name without .pdf, giving "Kopf stempel".
        val e = edits(hf); e[0].setText("Kopf {datei}"); e[2].setText("ENTWURF")
        hf.window!!.decorView.all().filterIsInstance<Spinner>()[0].setSelection(2)   // "Seite {n} von {N}"
        ok(hf)
        // the slanted watermark comes out in pieces, one line each
        onServer(path) { text(it).replace("\n", "").let { t -> t.contains("Kopf stempel") && t.contains("Seite 2 von 2") && t.contains("ENTWURF") } }

        // The stamp ends up as a text note, not in the PDF. scheduleFlush(0) pushes notes at once,
        // and the wait looks on the server for a note whose text starts with "ERLEDIGT · ".
        tool(a, "Stempel"); item(dialog("Stempel"), "ERLEDIGT")
        Store.scheduleFlush(0)
        assertTrue(waitFor { val n = runBlocking { Api.get("notes", mapOf("path" to path)) }.getJSONObject("strokes")
            n.keys().asSequence().any { n.getJSONObject(it).optString("text").startsWith("ERLEDIGT · ") } })

        tool(a, "Lesezeichen")
        // With no bookmarks yet the list dialog shows its hint; its neutral button asks for a
        // bookmark on the current page, page 1.
        ok(dialog("Noch keine Lesezeichen. Antippen springt zur Seite, lange drücken = ändern."), BUTTON_NEUTRAL)
        val ask = dialog("Lesezeichen für Seite 1"); edits(ask)[0].setText("Anfang"); ok(ask)
        val list = dialog("In die PDF speichern").window!!.decorView.all().filterIsInstance<ListView>().first()
        // A long press on entry 0 opens that bookmark's own dialog, titled with its name.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        item(dialog("Anfang"), "Umbenennen …"); ok(dialog("Umbenennen"), BUTTON_NEGATIVE)   // the list and its edit stay
        // Only this positive button writes the bookmarks into the PDF as its outline, and the
        // server copy is then checked for that outline.
        ok(dialog("In die PDF speichern"))
        onServer(path) { f -> PDDocument.load(f).use { it.documentCatalog.documentOutline?.firstChild?.title == "Anfang" } }
    }

    @Test fun editTextLineAndCompareWithEarlierVersion() = with(Wz) {
        val path = upload("vergleich.pdf") { d -> page(d, Triple("Alpha Beta Gamma", 72f, 650f)) }
        // v2 differs from the upload only in its middle word: Beta becomes Delta.
        val v2 = File.createTempFile("fassung", ".pdf").also { f -> PDDocument().use { page(it, Triple("Alpha Delta Gamma", 72f, 650f)); it.save(f) } }
        // Posting v2 to pageop for this path makes it the current file, so the uploaded text
        // becomes the earlier version the viewer compares with.
        runBlocking { Api.postForm("pageop", MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", path)
            .addFormDataPart("pdf", "v2.pdf", v2.asRequestBody("application/pdf".toMediaType())).build()) }
        val a = viewer(path)
        tool(a, "Vergleichen"); item(dialog("Vergleichen"), "Mit einer früheren Fassung dieser PDF …")
        val ver = dialog("Frühere Fassung"); ver.listView.performItemClick(null, 0, 0)
        val diff = dialog("Unterschiede zu „frühere Fassung“")
        // Delta counts as new or changed, and the removed word is listed in lower case.
        assertEquals("S. 1: 1 neu/geändert (orange) · 1 entfernt: „beta“", diff.listView.adapter.getItem(0))
        assertEquals(1, a.doc.hits.size)

        tool(a, "Text bearbeiten")
        // The tap is given in points from the top: 792 − 650 − 4 = 138, just above the baseline at
        // 142 and so inside the line.
        a.doc.onPickTap(0, 100f, 792f - 650f - 4f)            // on the line "Alpha Delta Gamma"
        val ed = dialog("Zeile ändern"); edits(ed)[0].setText("Omega Zeile"); ok(ed)
        onServer(path) { text(it).let { t -> t.contains("Omega Zeile") && !t.contains("Delta") } }
    }

    @Test fun handoutAndPasswordCopy() = with(Wz) {
        val path = upload("folien.pdf") { d -> for (i in 1..5) page(d, Triple("Folie $i", 72f, 650f)) }
        val a = viewer(path)
        tool(a, "Handzettel")
        val ho = dialog("Handzettel"); ho.window!!.decorView.all().filterIsInstance<Spinner>()[0].setSelection(3)   // 4 per sheet
        ok(ho)
        dialog("Handzettel erstellt")
        // Five slides at four per sheet make two sheets; 595.28 points is the width of a portrait
        // A4 page.
        PDDocument.load(server("Werkzeuge/folien (Handzettel).pdf")).use { h ->
            assertEquals(2, h.numberOfPages)
            assertEquals(595.28f, h.getPage(0).mediaBox.width, 0.01f)
            // endPage 1 limits the text to the first sheet, which must hold slides 1 to 4 and not
            // slide 5.
            val st = PDFTextStripper().apply { endPage = 1 }.getText(h)
            assertTrue((1..4).all { st.contains("Folie $it") } && !st.contains("Folie 5"))
        }

        tool(a, "Mit Passwort schützen")
        // Every EditText gets the same password, so a confirmation field matches too.
        val pw = dialog("Mit Passwort schützen"); edits(pw).forEach { it.setText("geheim1") }; ok(pw)
        val f = shared(a)
        assertEquals("folien (geschützt).pdf", f.name)
        // Opening without a password must throw InvalidPasswordException; a successful load yields
        // false.
        assertTrue(try { PDDocument.load(f).close(); false } catch (e: InvalidPasswordException) { true })
        assertTrue(text(f, "geheim1").contains("Folie 5"))
    }

    @Test fun prepareFormFieldThenFillIt() = with(Wz) {
        val path = upload("antrag.pdf") { d -> page(d, Triple("Antrag", 72f, 650f)) }
        val a = viewer(path)
        tool(a, "Formular vorbereiten")
        // Hands the field rectangle on page 0 straight to the pick handler, 200 × 24 points.
        a.doc.onPickRect(0, RectF(72f, 200f, 272f, 224f))
        val nf = dialog("Neues Formularfeld"); edits(nf)[0].setText("Name"); ok(nf)
        onServer(path) { f -> PDDocument.load(f).use { it.documentCatalog.acroForm?.getField("Name") != null } }
        click(a.window.decorView, "Fertig")

        tool(a, "Ausfüllen & Unterschreiben"); item(dialog("Ausfüllen & Unterschreiben"), "Formularfelder ausfüllen …")
        val form = dialog("Formular ausfüllen"); edits(form)[0].setText("Anna Beispiel"); ok(form)
        onServer(path) { f -> PDDocument.load(f).use { it.documentCatalog.acroForm.getField("Name").valueAsString == "Anna Beispiel" } }

        tool(a, "Seiten organisieren")
        assertTrue(a.window.decorView.all().any { it is androidx.recyclerview.widget.RecyclerView && it.isShown })
    }

    @Test fun pageSpecsAndSheetColumns() {
        // Specs are one-based, results zero-based and in the given order. With 10 pages, 9-12
        // gives pages 9 and 10 (indices 8 and 9), because pages 11 and 12 do not exist; 3 gives 2,
        // and the repeated 3 is dropped.
        assertEquals(listOf(8, 9, 2), Tools.parsePages("9-12, 3, 3", 10))
        // With 7 pages, 5- runs to the end (4, 5, 6), while -2 and 0 add nothing; semicolons
        // separate entries like commas.
        assertEquals(listOf(4, 5, 6), Tools.parsePages("5-;-2; 0", 7))
        assertEquals(listOf(0, 3), Tools.parsePages("1,4,9", 5))
        val f = File.createTempFile("tabelle", ".xlsx")
        // One sheet with one row, keyed by zero-based column, so 27 is column AB (26 would be AA).
        // -3,5 becomes the number -3.5, a<b&c is escaped, and 007 stays text so its leading zeros
        // survive.
        Ooxml.xlsx(listOf(listOf(mapOf(27 to "007", 0 to "-3,5", 1 to "a<b&c"))), f)
        val xml = ZipFile(f).use { z -> String(z.getInputStream(z.getEntry("xl/worksheets/sheet1.xml")).readBytes()) }
        assertTrue(xml.contains("<c r=\"A1\"><v>-3.5</v></c><c r=\"B1\" t=\"inlineStr\"><is><t xml:space=\"preserve\">a&lt;b&amp;c</t>"))
        assertTrue(xml.contains("<c r=\"AB1\" t=\"inlineStr\"><is><t xml:space=\"preserve\">007</t>"))
        assertFalse(xml.contains("<v>007"))
    }

    @Test fun redactRectangleRemovesTheWord() = with(Wz) {
        val path = upload("konto.pdf") { d -> page(d, Triple("Kontonummer", 72f, 650f), Triple("Sichtbar bleibt dieser Satz", 72f, 500f)) }
        val a = viewer(path)
        tool(a, "Schwärzen")
        assertEquals("rect", a.doc.pick)
        a.doc.onPickRect(0, RectF(66f, 128f, 160f, 148f))      // over "Kontonummer" (baseline 142 from the top)
        click(a.window.decorView, "Anwenden")
        ok(dialog("Endgültig schwärzen?"))
        onServer(path) { f -> text(f).let { !it.contains("Kontonummer") && it.contains("bleibt") } }
    }

    @Test fun redactWithoutServerKeepsItsUndo() = with(Wz) {
        val path = upload("unterwegs.pdf") { d -> page(d, Triple("Kontonummer", 72f, 650f)) }
        val a = viewer(path)
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens at the
        // own-mode address and every request to it fails.
        Api.setMode("own", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")   // purging old versions is on
        tool(a, "Schwärzen"); a.doc.onPickRect(0, RectF(66f, 128f, 160f, 148f))
        click(a.window.decorView, "Anwenden"); ok(dialog("Endgültig schwärzen?"))
        // The redaction still finishes on the device and reports it in a toast that starts with
        // "Geschwärzt.".
        assertTrue(screen(), waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Geschwärzt.") == true })
        assertEquals("Schwärzen", PageOps.undoOf(path)?.label)
    }

    @Test fun damagedFileEndsRedactAndOcrWithAMessage() = with(Wz) {
        val path = upload("kaputt.pdf") { d -> page(d, Triple("Kontonummer", 72f, 650f)) }
        val a = viewer(path)
        tool(a, "Schwärzen"); a.doc.onPickRect(0, RectF(66f, 128f, 160f, 148f))
        // The local file is overwritten with non-PDF text after the rectangle is chosen, so
        // applying the redaction reads a broken file.
        Store.pdfFile(path).writeText("keine PDF")
        click(a.window.decorView, "Anwenden"); ok(dialog("Endgültig schwärzen?"))
        // The failure shows its own dialog and leaves pick mode, so pick is null.
        dialog("Schwärzen hat nicht geklappt"); assertNull(a.doc.pick)
        tool(a, "Scans optimieren"); item(dialog("Scans optimieren (Text erkennen)"), "Alle Seiten ohne Text (Scans)")
        dialog("Texterkennung hat nicht geklappt")
        // Neither progress dialog may remain showing after its failure.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.window!!.decorView.all().any { v -> v is TextView && v.text.toString() in setOf("Wird geschwärzt …", "Text wird erkannt …") } })
    }

    @Test fun exportTxtPngAndZip() = with(Wz) {
        val a = viewer(upload("notiz.pdf") { d -> page(d, Triple("Erste Seite Text", 72f, 650f)); page(d, Triple("Zweite Seite Text", 72f, 650f)) })
        fun export(label: String): File { tool(a, "Exportieren"); item(dialog("Exportieren"), label); return shared(a) }
        val txt = export("Nur den Text (.txt)").readText()
        assertTrue(txt.contains("Erste Seite Text") && txt.contains("Zweite Seite Text"))
        val png = export("Diese Seite als Bild (PNG)")
        // The file is named after the document and the one-based number of the page shown.
        assertEquals("notiz – Seite 1.png", png.name)
        // More than 1000 pixels across a 612-point page means rendering above about 118 dpi, and
        // the image must be portrait.
        assertTrue(javax.imageio.ImageIO.read(png).let { it.width > 1000 && it.height > it.width })
        ZipFile(export("Alle Seiten als Bilder (JPG, als ZIP)")).use { z ->
            assertEquals(listOf("notiz – Seite 001.jpg", "notiz – Seite 002.jpg"), z.entries().toList().map { it.name })
            assertTrue(javax.imageio.ImageIO.read(z.getInputStream(z.getEntry("notiz – Seite 002.jpg"))).width > 1000) }
    }
}
