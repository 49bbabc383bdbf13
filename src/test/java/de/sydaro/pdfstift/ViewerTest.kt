/*
 * Drives ViewerActivity on PDFs built with the Android PDFBox port, covering each area the class
 * comment names. pdf uploads the test file, and open starts the activity through an
 * ActivityController kept in ctl, then waits for layout. The private helpers find views by visible
 * text in the activity and in its top dialog, and touch feeds synthetic MotionEvents. Most checks
 * poll the server or Store through waitFor, whose failure message includes Wz.screen.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.*
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.interactive.form.*
import com.tom_roush.pdfbox.text.PDFTextStripper
import de.sydaro.pdfstift.Wz.server
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The viewer opened at a page, tabs, ink kept on the server, thumbnails, search,
 *  Merkliste, links, image, stamp, signature and form burned into the file. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp")
class ViewerTest {
    // Wz.start: automatic OCR of these short test pages would edit the files in the background (ToolsScanTest covers it).
    @Before fun start() = Wz.start()

    private fun waitFor(what: String, ms: Long = 30000, cond: () -> Boolean) = assertTrue("timeout: $what (${Wz.screen()})", Wz.waitFor(ms, cond))
    private fun dlg() = ShadowDialog.getShownDialogs().last { it.isShowing } as AlertDialog
    /**
     * Searches the activity's views plus those of the topmost showing dialog, so text can find
     * widgets on screen and in dialogs alike.
     */
    private fun views(a: Activity) = a.window.decorView.all() + (ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window?.decorView?.all() ?: emptyList())
    private fun text(a: Activity, t: String) = views(a).first { it is TextView && it.isShown && it.text.toString() == t } as TextView
    private fun menu(a: ViewerActivity, item: String) {
        text(a, "⋯").performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        val mi = (0 until pm.menu.size()).map { pm.menu.getItem(it) }.first { it.title == item }
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(mi)
    }
    /** The tab of [name] (its label and its "×"). */
    private fun tab(a: Activity, name: String) = views(a).first { it is TextView && it.text.toString() == name &&
        ((it.parent as ViewGroup).getChildAt(1) as? TextView)?.text == "×" }.parent as ViewGroup
    /** A tile of the "Werkzeuge" dialog. */
    private fun tool(a: ViewerActivity, label: String) { text(a, "Werkzeuge").performClick(); (text(a, label).parent.parent as View).performClick() }
    private fun touch(v: View, tool: Int, vararg xy: Float) {
        val t = SystemClock.uptimeMillis()
        for (i in xy.indices step 2) {
            // The first pair sends DOWN, the last pair UP and the rest MOVE, all with one
            // timestamp. Two equal pairs therefore make a tap, and a single pair would send DOWN
            // only.
            val act = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xy.size - 2) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            val pp = MotionEvent.PointerProperties().apply { id = 0; toolType = tool }
            val pc = MotionEvent.PointerCoords().apply { x = xy[i]; y = xy[i + 1]; pressure = 0.5f }
            val e = MotionEvent.obtain(t, t, act, 1, arrayOf(pp), arrayOf(pc), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_STYLUS, 0)
            v.dispatchTouchEvent(e); e.recycle()
        }
    }

    /** A PDF made here (one line of text per page, optionally a text field), uploaded to the stand-in. */
    private fun pdf(name: String, vararg pages: String, form: Boolean = false): String {
        val f = File.createTempFile("viewer", ".pdf")
        PDDocument().use { d ->
            for (t in pages) { val p = PDPage(PDRectangle.A4); d.addPage(p)
                PDPageContentStream(d, p).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 18f); it.newLineAtOffset(72f, 700f); it.showText(t); it.endText() } }
            if (form) {
                // The form's resources define the Helv font that the appearances name. The widget
                // sits on page 0 at 72, 600, 200 × 20 points, and it goes into the page's
                // annotations while the field goes into the form, so the field is both drawn and
                // found by name.
                val af = PDAcroForm(d).apply { defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
                    defaultAppearance = "/Helv 0 Tf 0 g" }
                d.documentCatalog.acroForm = af
                val tf = PDTextField(af).apply { partialName = "Name"; defaultAppearance = "/Helv 12 Tf 0 g" }
                tf.widgets[0].apply { rectangle = PDRectangle(72f, 600f, 200f, 20f); page = d.getPage(0); d.getPage(0).annotations.add(this) }
                af.fields.add(tf)
            }
            d.save(f)
        }
        // The file is stored under the Viewer folder, and the first saved path is returned.
        return runBlocking { Api.upload("Viewer", name, f) }.getJSONArray("saved").getString(0)
    }
    /**
     * Keeps the last controller so a test can end the activity's lifecycle itself.
     */
    private var ctl: ActivityController<ViewerActivity>? = null
    private fun open(path: String, page: Int = -1): ViewerActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), ViewerActivity::class.java).putExtra("path", path).putExtra("page", page)
        val a = Robolectric.buildActivity(ViewerActivity::class.java, i).setup().also { ctl = it }.get()
        // Also waits for a.path to equal path, so the page count is only trusted once the activity
        // has taken this file.
        waitFor("open $path") { a.path == path && a.doc.pageCount > 0 && a.doc.width > 0 }
        return a
    }
    /**
     * pg is zero-based, while PDFTextStripper counts pages from 1.
     */
    private fun pageText(f: File, pg: Int) = PDDocument.load(f).use { d -> PDFTextStripper().apply { startPage = pg + 1; endPage = pg + 1 }.getText(d) }
    private fun notes(path: String) = runBlocking { Api.get("notes", mapOf("path" to path)) }.getJSONObject("strokes")
    /**
     * A pen note on page pg with a fresh id from Store.uid.
     */
    private fun pen(pg: Int) = JSONObject().put("id", Store.uid()).put("p", pg).put("t", "pen").put("c", "#D6262B").put("w", 2)
        .put("pts", JSONArray(listOf(100, 100, 0.5, 300, 140, 0.5)))

    @Test fun opensAtPageWithTabsThatSwitchCloseAndBurn() {
        val one = pdf("Eins.pdf", "Alpha eins", "Alpha zwei", "Alpha drei")
        val two = pdf("Zwei.pdf", "Beta eins", "Beta zwei")
        val a = open(one, 2)
        // Page 2 is zero-based, so it is the third page.
        assertEquals(2, a.doc.currentPage())
        waitFor("status") { a.statusV.text == "Gespeichert" }
        // The page's text is drawn: dark pixels inside the page view (the screen is kept in target/viewer).
        val d = a.doc
        // A pixel counts as dark when its low byte, the blue channel, is below 80; sampling every
        // 4th row and every 2nd column keeps the scan short.
        waitFor("rendered") { !d.isBusy && Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888).also { d.draw(Canvas(it)) }
            .let { b -> (0 until b.height step 4).any { y -> (0 until b.width step 2).any { x -> b.getPixel(x, y) and 0xFF < 80 } } } }
        val root = a.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        File("target/viewer").apply { mkdirs() }.resolve("open.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The OCR light opens its dialog.
        views(a).first { it is OcrLed }.performClick()
        text(a, "Scans automatisch erkennen"); dlg().dismiss()

        // The ink is added before switching, and the server file's size is taken as a baseline.
        a.doc.addNew(pen(0))
        val before = server(one).length()
        a.openPath(two)
        waitFor("second") { a.path == two }
        // Opening a second path adds a tab rather than replacing the first.
        assertEquals(listOf(one, two), Tabs.list())
        // Leaving "Eins" burns its ink into the file on the server.
        waitFor("burned") { server(one).length() > before }
        tab(a, "Eins").performClick()
        assertEquals(one, a.path)
        // Child 1 is the ×: closing the active tab moves to Zwei and drops Eins from the list.
        tab(a, "Eins").getChildAt(1).performClick()
        assertEquals(two, a.path); assertEquals(listOf(two), Tabs.list())
    }

    @Test fun inkIsKeptOnTheServerAndComesBackOnAnotherTablet() {
        val p = pdf("Tinte.pdf", "Tinte eins", "Tinte zwei")
        val a = open(p, 1)
        val x = a.doc.width / 2f; val y = a.doc.height / 2f
        // A three-point stylus stroke from the page centre with the current tool, expected as pen;
        // the stroke after choosing Marker is expected as hl.
        touch(a.doc, MotionEvent.TOOL_TYPE_STYLUS, x, y, x + 40, y + 10, x + 80, y)
        views(a).first { it.contentDescription == "Marker" }.performClick()
        touch(a.doc, MotionEvent.TOOL_TYPE_STYLUS, x, y + 40, x + 120, y + 40)
        waitFor("synced") { notes(p).length() == 2 }
        val kinds = notes(p).let { n -> n.keys().asSequence().map { n.getJSONObject(it) }.toList() }
        assertEquals(setOf("pen", "hl"), kinds.map { it.getString("t") }.toSet())
        assertTrue(kinds.all { it.getInt("p") == 1 })

        // Removing the local notes and initialising Store again acts as a second tablet, and the
        // reopened viewer must fetch both strokes from the server.
        File(Store.dir(), "notes").deleteRecursively(); Store.init(RuntimeEnvironment.getApplication())
        val b = open(p, 1)
        waitFor("pulled") { Store.doc(p).strokes.size == 2 && b.statusV.text == "Gespeichert" }
    }

    @Test fun draggedThumbnailMovesItsPage() {
        val p = pdf("Orga.pdf", "Erste Seite", "Zweite Seite", "Dritte Seite")
        val a = open(p)
        a.showThumbs()
        val rv = views(a).first { it is RecyclerView } as RecyclerView
        waitFor("thumbs") { rv.findViewHolderForAdapterPosition(2) != null }
        // Calls the drag callback directly: onMove from position 0 to 2, then clearView, as at the
        // end of a drag.
        val cb = DragHelperCallback(a)
        val first = rv.findViewHolderForAdapterPosition(0)!!
        cb.onMove(rv, first, rv.findViewHolderForAdapterPosition(2)!!)
        cb.clearView(rv, first)
        // Erste must now be the third page on the server, and Zweite the first page in the local
        // file.
        waitFor("moved") { pageText(server(p), 2).contains("Erste") && pageText(Store.pdfFile(p), 0).contains("Zweite") }
    }

    @Test fun searchFindsTheWordOnItsPageAndStarMarksThePage() {
        val p = pdf("Suche.pdf", "Nichts hier", "Auch nichts", "Hier steht Zebrastreifen")
        val a = open(p, 0)
        menu(a, "Suchen …")
        (views(a).first { it is EditText && it.isShown } as EditText).setText("zebra")
        text(a, "Suchen").performClick()
        waitFor("hit") { a.doc.hits.isNotEmpty() }
        assertEquals(listOf(2), a.doc.hits.map { it.page })
        assertEquals(2, a.doc.currentPage())
        assertEquals("1 von 1", text(a, "1 von 1").text)

        // The star marks the current page, 2; the mark is checked in Meta and in the server's meta
        // list.
        text(a, "☆").performClick()
        waitFor("marked") { Meta.isMarked(p, 2) }
        val marks = runBlocking { Api.get("meta") }.getJSONArray("marks")
        assertTrue((0 until marks.length()).map { marks.getJSONObject(it) }.any { it.getString("path") == p && it.getInt("page") == 2 })
        assertEquals("★", text(a, "★").text)
    }

    @Test fun tappedLinkOpensItsTargetPage() {
        val target = pdf("Ziel.pdf", "Ziel eins", "Ziel zwei")
        val p = pdf("Quelle.pdf", "Quelle")
        val a = open(p)
        // viewCenter gives the page and centre point; the 100 × 20 note box has its corner 50 left
        // and 10 up, so it covers that centre.
        val (pg, cx, cy) = a.doc.viewCenter()
        a.doc.addNew(JSONObject().put("id", Store.uid()).put("p", pg).put("t", "txt").put("c", "#1E4FB8").put("fs", 14)
            .put("text", "→ Ziel").put("pts", JSONArray(listOf(cx - 50, cy - 10))).put("bw", 100).put("bh", 20)
            .put("ln", JSONObject().put("path", target).put("pg", 1)))
        // A finger tap at the view centre lands on the note and follows its ln link to page 1 of
        // the target.
        touch(a.doc, MotionEvent.TOOL_TYPE_FINGER, a.doc.width / 2f, a.doc.height / 2f, a.doc.width / 2f, a.doc.height / 2f)
        waitFor("followed") { a.path == target && a.doc.width > 0 }
        waitFor("page") { a.doc.currentPage() == 1 }
        // The target opens in a second tab after the source.
        assertEquals(listOf(p, target), Tabs.list())
    }

    @Test fun imageStampSignatureAndFormEndUpInTheFile() {
        val p = pdf("Formular.pdf", "Antrag", form = true)
        val a = open(p)
        // Image from the gallery.
        val png = File.createTempFile("bild", ".png")
        // A 60 × 40 single-colour PNG to hand back as the picked image.
        png.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF1F4FD6.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        menu(a, "Bild einfügen …")
        // Entry 1 of the image dialog starts an activity for result; receiveResult answers it with
        // the PNG's file Uri.
        dlg().listView.performItemClick(null, 1, 1)
        val sa = shadowOf(a)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitFor("image") { Store.doc(p).strokes.values.any { it.optString("t") == "img" } }
        // Stamp.
        tool(a, "Stempel")
        dlg().listView.performItemClick(null, 0, 0)
        waitFor("stamp") { Store.doc(p).strokes.values.any { it.optString("text").startsWith("ERLEDIGT") } }
        // Signature drawn on the pad.
        tool(a, "Ausfüllen & Unterschreiben")
        // Entry 1 opens the signature pad; entry 0, used below, opens the form filler.
        dlg().listView.performItemClick(null, 1, 1)
        val pad = dlg().window!!.decorView.all().first { it is Tools.SigPad }
        touch(pad, MotionEvent.TOOL_TYPE_STYLUS, 10f, 10f, 60f, 40f, 120f, 20f)
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The signature becomes a second image note beside the inserted picture.
        waitFor("signature") { Store.doc(p).strokes.values.count { it.optString("t") == "img" } == 2 }
        // Form field.
        tool(a, "Ausfüllen & Unterschreiben")
        dlg().listView.performItemClick(null, 0, 0)
        waitFor("form dialog") { dlg().window!!.decorView.all().any { it is EditText } }
        (dlg().window!!.decorView.all().first { it is EditText } as EditText).setText("Erika Muster")
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The field value is checked in the server's file, not among the notes.
        waitFor("form saved") { PDDocument.load(server(p)).use { it.documentCatalog.acroForm.getField("Name").valueAsString } == "Erika Muster" }

        // Leaving the viewer, once the notes are synced and the form is in the local file, burns the notes into the file on the server.
        waitFor("synced") { Store.doc(p).pendAdd.isEmpty() && Store.doc(p).pendDel.isEmpty() &&
            PDDocument.load(Store.pdfFile(p)).use { it.documentCatalog.acroForm.getField("Name").valueAsString } == "Erika Muster" }
        // Ending the activity through ctl is what sets off the burn.
        ctl!!.pause().stop().destroy()
        waitFor("burned") {
            PDDocument.load(server(p)).use { d ->
                val res = d.getPage(0).resources
                // Page 0 needs at least two image XObjects, the picture and the signature, plus
                // the stamp text.
                res.xObjectNames.count { res.getXObject(it) is PDImageXObject } >= 2 && PDFTextStripper().getText(d).contains("ERLEDIGT")
            }
        }
    }

    @Test fun floatingToolbarIsDraggedByItsGripAndRemembered() {
        // A floating dock at 40, 300 is stored before opening, so the toolbar is placed from these
        // values.
        Store.prefs().edit().putString("tbDock", "float").putFloat("tbFx", 40f).putFloat("tbFy", 300f).apply()
        val a = open(pdf("Leiste.pdf", "Leiste"))
        val grip = views(a).first { it.contentDescription == "Leiste verschieben" }
        val bar = grip.parent as View
        waitFor("placed") { bar.x == 40f && bar.y == 300f }
        // The grip moves 100 right and 50 down, then far past the right edge. y ends at 300 + 50 =
        // 350, and x at the largest value that keeps the bar inside its parent.
        touch(grip, MotionEvent.TOOL_TYPE_FINGER, 10f, 10f, 110f, 60f, 5000f, 60f, 5000f, 60f)
        // Moved by the drag and held inside the frame on the right.
        assertEquals(((bar.parent as View).width - bar.width).toFloat(), bar.x)
        // The new y is also written back under tbFy.
        assertEquals(350f, bar.y); assertEquals(350f, Store.prefs().getFloat("tbFy", 0f))
    }
}
