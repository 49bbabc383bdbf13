/*
 * Lets the user drag a rectangle on a PDF page and turns it into a real AcroForm field there.
 * start switches the document view into rectangle-pick mode and routes each drawn rectangle to
 * ask, which shows a dialog for field type and name. On confirm, add runs inside Acro.apply to
 * create the field and its widget, and addStream builds the two checkbox appearances. showFields
 * reads the stored PDF on the IO dispatcher and hands all widget rectangles, in display
 * coordinates, to the view as pickBoxes; it reruns 1500 ms after each new field while pick mode is
 * still on.
 */
package de.sydaro.pdfstift

import android.graphics.RectF
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.PDResources
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min

/**
 * „Formular vorbereiten": wählt auf einer PDF-Vorlage per Rechteck einen
 * Bereich und legt dort ein echtes AcroForm-Feld an. Vorhandene Felder
 * werden als Rahmen angezeigt. Danach: Werkzeuge → Ausfüllen & Unterschreiben.
 */
object FormPrep {
    fun start(h: ToolHost) {
        h.doc.pick = "rect"
        h.doc.onPickRect = { pg, r -> ask(h, pg, r) }
        // Taps get an empty handler, so in this mode only rectangle drags do anything.
        h.doc.onPickTap = { _, _, _ -> }
        h.showMode("Formular vorbereiten: Feld mit dem Stift als Rechteck aufziehen.",
            listOf("Fertig" to { h.endMode() }))
        // Runs asynchronously, so the frames of existing fields appear a little after the mode
        // banner.
        showFields(h)
    }

    private fun showFields(h: ToolHost) {
        Store.scope.launch {
            val boxes = withContext(Dispatchers.IO) {
                val out = mutableListOf<Pair<Int, RectF>>()
                try {
                    // setupTempFileOnly buffers the document in temporary files rather than in
                    // heap memory.
                    PDDocument.load(Store.pdfFile(h.docPath), MemoryUsageSetting.setupTempFileOnly()).use { pd ->
                        pd.pages.forEachIndexed { i, pg ->
                            for (a in pg.annotations) {
                                if (a !is PDAnnotationWidget) continue
                                val r = a.rectangle ?: continue
                                // Each corner is converted on its own and then sorted with
                                // min/max, so the RectF always has left <= right and top <=
                                // bottom, whatever orientation the conversion produces.
                                val p1 = Pdfx.toDisplay(pg, r.lowerLeftX, r.lowerLeftY)
                                val p2 = Pdfx.toDisplay(pg, r.upperRightX, r.upperRightY)
                                out.add(i to RectF(minOf(p1[0], p2[0]), min(p1[1], p2[1]),
                                    maxOf(p1[0], p2[0]), max(p1[1], p2[1])))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Datei nicht lesbar: bis dahin gefundene Rahmen anzeigen
                }
                out
            }
            // Boxes are published only if pick mode is still active, so a load that finishes after
            // "Fertig" draws nothing.
            if (h.doc.pick != null) h.doc.pickBoxes = boxes
        }
    }

    private fun ask(h: ToolHost, pg: Int, r: RectF) {
        val types = listOf("Textfeld (eine Zeile)", "Textfeld (mehrere Zeilen)", "Ankreuzfeld")
        val spin = Spinner(h.act).apply {
            adapter = ArrayAdapter(h.act, android.R.layout.simple_spinner_dropdown_item, types)
        }
        // Preselects the field type from the rectangle's size. Height 50 gives multi-line; 20 x 20
        // gives checkbox; 100 x 25 gives single-line.
        spin.setSelection(when {
            r.height() > 40 -> 1
            r.width() < 30 && r.height() < 30 -> 2
            else -> 0
        })
        // The running counter for default names starts at 1 and is advanced only when the user
        // confirms.
        val n = Store.prefs().getInt("fieldNo", 1)
        val nameEt = EditText(h.act).apply {
            setText("Feld $n"); setSingleLine(true); selectAll()
        }
        val lay = LinearLayout(h.act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(h.act, 20f), 0, Ui.dp(h.act, 20f), 0)
            addView(spin)
            addView(Ui.text(h.act, "Name", 13f, Ui.MUTED, true))
            addView(nameEt)
        }
        AlertDialog.Builder(h.act).setTitle("Neues Formularfeld").setView(lay)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Anlegen") { _, _ ->
                Store.prefs().edit().putInt("fieldNo", n + 1).apply()
                val kind = spin.selectedItemPosition
                // A blank entry falls back to the default "Feld n", and dots become spaces.
                val name = nameEt.text.toString().trim().ifBlank { "Feld $n" }
                    .replace('.', ' ') // AcroForm-Feldnamen: Punkt = Hierarchie-Trenner
                Acro.apply(h, "Formularfeld",
                    "Feld wird angelegt …",
                    "Feld angelegt – zum Ausfüllen: Werkzeuge → Ausfüllen & Unterschreiben.") { d ->
                    add(d, pg, r, kind, name); false
                }
                // Refreshes the frames after a fixed delay, and only while the user is still in
                // pick mode.
                h.doc.postDelayed({ if (h.doc.pick != null) showFields(h) }, 1500)
            }.show()
    }

    private fun add(d: PDDocument, pg: Int, r: RectF, kind: Int, name0: String) {
        // Creates the document's AcroForm on first use.
        val form = d.documentCatalog.acroForm ?: PDAcroForm(d).also { d.documentCatalog.acroForm = it }
        // Registers the fonts under the names Helv and ZaDb, which the default appearance strings
        // below refer to.
        if (form.defaultResources == null) {
            val res = PDResources()
            res.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA)
            res.put(COSName.getPDFName("ZaDb"), PDType1Font.ZAPF_DINGBATS)
            form.defaultResources = res
        }
        if (form.defaultAppearance.isNullOrEmpty()) form.defaultAppearance = "/Helv 0 Tf 0 g"
        // Asks viewers to build field appearances themselves; only the checkbox gets explicit
        // streams here.
        form.setNeedAppearances(true)

        val existing = HashSet<String>()
        for (f in form.fieldTree) existing.add(f.fullyQualifiedName ?: "")
        var name = name0; var n = 2
        // Makes the name unique by appending a counter. If "Feld 3" and "Feld 3 2" already exist,
        // the result is "Feld 3 3".
        while (existing.contains(name)) name = "$name0 ${n++}"

        val page = d.getPage(pg)
        // The four values are used as x, y, width and height, both here and as the appearance size
        // in addStream.
        val pts = Pdfx.toUserRect(page, r)
        val rect = PDRectangle(pts[0], pts[1], pts[2], pts[3])
        val field: PDField
        val widget: PDAnnotationWidget
        if (kind == 2) {
            val cb = PDCheckBox(form)
            cb.partialName = name
            // A new PDCheckBox has a single merged widget, which receives the rectangle and
            // appearance.
            widget = cb.widgets[0]
            field = cb
            // Darstellungen für angekreuzt (Haken) und aus
            val ap = PDAppearanceDictionary()
            val sub = COSDictionary()
            sub.setItem(COSName.getPDFName("Yes"), addStream(d, pts, true))
            sub.setItem(COSName.Off, addStream(d, pts, false))
            ap.cosObject.setItem(COSName.N, sub)
            widget.appearance = ap
            // The appearance state starts at Off, so the box appears unchecked until it is ticked.
            widget.cosObject.setName(COSName.AS, "Off")
        } else {
            val tf = PDTextField(form)
            tf.partialName = name
            tf.defaultAppearance = "/Helv 0 Tf 0 g" // Schriftgröße 0 = automatisch
            if (kind == 1) tf.isMultiline = true
            widget = tf.widgets[0]
            field = tf
        }
        widget.rectangle = rect
        widget.page = page
        widget.isPrinted = true
        val mk = PDAppearanceCharacteristicsDictionary(COSDictionary())
        // The MK border colour is a grey-blue that viewers use when they regenerate the frame.
        mk.borderColour = PDColor(floatArrayOf(0.45f, 0.50f, 0.60f), PDDeviceRGB.INSTANCE)
        widget.appearanceCharacteristics = mk

        // The lists are copied, extended and assigned back, so the page's annotation array and the
        // form's field array both receive the new entries.
        val anns = ArrayList(page.annotations); anns.add(widget); page.annotations = anns
        val fields = ArrayList(form.fields); fields.add(field); form.fields = fields
    }

    private fun addStream(d: PDDocument, pts: FloatArray, checked: Boolean): PDAppearanceStream {
        val st = PDAppearanceStream(d)
        // The bounding box starts at the origin and matches the widget's size, so the stream maps
        // directly onto the field rectangle.
        st.bBox = PDRectangle(0f, 0f, pts[2], pts[3])
        st.resources = PDResources()
        PDPageContentStream(d, st).use { cs ->
            cs.setStrokingColor(0.3f, 0.3f, 0.3f)
            cs.setLineWidth(1f)
            // The frame is inset by half the 1 pt line width, so the stroke stays inside the
            // bounding box.
            cs.addRect(0.5f, 0.5f, pts[2] - 1, pts[3] - 1)
            cs.stroke()
            if (checked) {
                cs.beginText()
                // The glyph size is 80 % of the shorter side; a 20 x 20 box gets 16 pt, placed 3
                // pt right and 4 pt up.
                cs.setFont(PDType1Font.ZAPF_DINGBATS, min(pts[2], pts[3]) * 0.8f)
                cs.newLineAtOffset(pts[2] * 0.15f, pts[3] * 0.2f)
                cs.showText("4") // ✓ im ZapfDingbats
                cs.endText()
            }
        }
        return st
    }
}
