/*
 * Shows a dialog for creating or editing a text field on the PDF and reports the result through a
 * callback. Initial values come from the existing field's JSON, or from defaults and saved
 * preferences for a new field. Every control changes local state and then calls one repaint
 * closure, which updates the live preview in the input box and the selection marks. "Fertig"
 * passes a TextStyle, or null to delete an existing field.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Dialog für Text-Schreibfelder auf der PDF.
 * Hintergrund (Füllung) und Rahmen sind separat wählbar; bei neuen Feldern
 * werden Hintergrund und Rahmen als Standard gemerkt. Größenregler in ganzen pt.
 */
object TextEditor {

    /**
     * Background choices. The empty entry means no fill and becomes the "∅" chip rather than a
     * swatch.
     */
    val BG = listOf("", "#FFF59D", "#FFE0B2", "#C8E6C9", "#BBDEFB",
        "#F8BBD0", "#FFFFFF", "#E0E0E0")
    private val COLORS = listOf("#1A1A1A", "#1F4FD6", "#D6262B", "#13804A",
        "#FF4A1C", "#A855F7", "#6B7280", "#FFFFFF")

    /**
     * The ex parameter is null for a new field. Its keys are fs, c, b, i, bg, bo and text.
     */
    fun show(a: Activity, ex: JSONObject?, defFs: Float, defColor: String,
             done: (TextStyle?) -> Unit) {
        fun dp(f: Float) = Ui.dp(a, f)
        val sp = Store.prefs()
        var fs = (ex?.optDouble("fs", defFs.toDouble()) ?: defFs.toDouble()).toFloat()
        var c = ex?.optString("c", defColor) ?: defColor
        // With ex null, the comparison is null == 1, so bold starts off.
        var b = ex?.optInt("b") == 1
        var italic = ex?.optInt("i") == 1
        // optString with a "" default never returns null, so the saved ttBg/ttBo preferences only
        // seed new fields. Existing fields keep their own values.
        var bg = ex?.optString("bg", "") ?: sp.getString("ttBg", "") ?: ""
        var bo = ex?.optString("bo", "") ?: sp.getString("ttBo", "") ?: ""
        // Startgröße als Bezug für die Vorschaugröße im Eingabefeld
        val fs0 = fs

        val edit = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3; gravity = Gravity.TOP
            setText(ex?.optString("text") ?: ""); setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
        }

        // The chip handlers need a repaint callback before paint can be built, because paint reads
        // views created later. The re closure defers the lookup until a click happens.
        lateinit var paint: () -> Unit
        val re: () -> Unit = { paint() }
        val pt = Ui.text(a, "", 14f, Ui.MUTED)
            .apply { setPadding(dp(8f), 0, dp(8f), 0) }
        val bBold = chip(a, "B", { b = !b }, re).apply { typeface = Typeface.DEFAULT_BOLD }
        val bIt = chip(a, "I", { italic = !italic }, re)
            .apply { setTypeface(Typeface.SERIF, Typeface.ITALIC) }
        val bFrame = chip(a, "▭ Rahmen", {
            bo = if (bo.isEmpty()) "#1A1A1A" else ""
            // The border toggle is remembered as the default only when creating a new field.
            if (ex == null) sp.edit().putString("ttBo", bo).apply()
        }, re)
        val sizeRow = Flow(a, false).apply {
            // Steps are about 15% and round to whole pt. For example, 12 becomes 10 via A− (10.43)
            // and 14 via A+ (13.8). The result is clamped to 6…120.
            addView(chip(a, "A−", { fs = (fs / 1.15f).roundToInt().toFloat().coerceAtLeast(6f) }, re))
            addView(pt)
            addView(chip(a, "A+", { fs = (fs * 1.15f).roundToInt().toFloat().coerceAtMost(120f) }, re))
            addView(bBold); addView(bIt); addView(bFrame)
        }
        val cDots = COLORS.map { hex ->
            Glyph(a, "sw", Color.parseColor(hex), Glyph.SWATCH)
                .apply {
                    layoutParams = ViewGroup.MarginLayoutParams(dp(34f), dp(34f))
                        .apply { setMargins(dp(1.5f), dp(3f), dp(1.5f), dp(3f)) }
                    setOnClickListener { c = hex; re() }
                }
        }
        val bDots = BG.map { hex ->
            if (hex.isEmpty())
                // This replaces the listener set by chip, so clearing the background is also
                // persisted for new fields. Because of that, it calls re itself.
                chip(a, "∅", { bg = "" }, re).apply {
                    setOnClickListener { bg = ""; if (ex == null) sp.edit().putString("ttBg", "").apply(); re() }
                }
            else
                Glyph(a, "sw", Color.parseColor(hex), Glyph.SWATCH)
                    .apply {
                        layoutParams = ViewGroup.MarginLayoutParams(dp(34f), dp(34f))
                            .apply { setMargins(dp(1.5f), dp(3f), dp(1.5f), dp(3f)) }
                        setOnClickListener { bg = hex; if (ex == null) sp.edit().putString("ttBg", hex).apply(); re() }
                    }
        }
        val cRow = Flow(a, false).apply { cDots.forEach { addView(it) } }
        val bRow = Flow(a, false).apply { bDots.forEach { addView(it) } }

        // Refreshes the size label, the preview styling and all selection marks from the current
        // state. It must run after any state change.
        paint = {
            pt.text = "${fs.roundToInt()} pt"
            val col = try { Color.parseColor(c) } catch (e: Exception) { Color.BLACK }
            edit.setTextColor(col)
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                (fs * 16f / fs0.coerceAtLeast(1f))
                    .coerceIn(10f, 40f))
            edit.setTypeface(Typeface.SANS_SERIF,
                if (b) { if (italic) Typeface.BOLD_ITALIC else Typeface.BOLD }
                else { if (italic) Typeface.ITALIC else Typeface.NORMAL })
            edit.background = Ui.rounded(
                if (bg.isEmpty()) 0xFFF4F6FA.toInt() else Color.parseColor(bg), dp(8f).toFloat(),
                if (bo.isEmpty()) Ui.LINE else Color.parseColor(bo), dp(if (bo.isEmpty()) 1f else 2f))
            bBold.markSel(a, b); bIt.markSel(a, italic); bFrame.markSel(a, bo.isNotEmpty())
            COLORS.forEachIndexed { i, hex -> cDots[i].markSel(a, hex.equals(c, true)) }
            BG.forEachIndexed { i, hex -> bDots[i].markSel(a, hex.equals(bg, true)) }
        }
        // The first call sets the initial label, preview and marks before the dialog appears.
        paint()

        val form = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20f), dp(8f), dp(20f), 0)
            addView(edit, Ui.lp()); addView(sizeRow, Ui.lp())
            addView(lab(a, "Schriftfarbe")); addView(cRow, Ui.lp())
            addView(lab(a, "Hintergrund")); addView(bRow, Ui.lp())
        }
        val d = AlertDialog.Builder(a)
            .setTitle(if (ex == null) "Neues Textfeld" else "Textfeld ändern")
            .setView(ScrollView(a).apply { addView(form) })
            .setPositiveButton("Fertig") { _, _ ->
                val t = edit.text.toString().trimEnd()
                // Blank text deletes an existing field. For a new field it returns nothing, so
                // done is never called.
                if (t.isBlank()) { if (ex != null) done(null) }
                else done(TextStyle(t, fs, c, b, italic, bg, bo))
            }
            .setNegativeButton("Abbrechen", null)
            .apply { if (ex != null) setNeutralButton("Löschen") { _, _ -> done(null) } }.create()
        d.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        d.show(); edit.requestFocus()
    }

    /**
     * Builds a toggle-style text button whose click runs the action and then repaints.
     */
    private fun chip(a: Activity, label: String, act: () -> Unit, re: () -> Unit) =
        TextView(a).apply {
            text = label; textSize = 15f; gravity = Gravity.CENTER; setTextColor(Ui.NAVY)
            minWidth = Ui.dp(a, 44f); setPadding(Ui.dp(a, 10f), Ui.dp(a, 6f), Ui.dp(a, 10f), Ui.dp(a, 6f))
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 38f))
                .apply { setMargins(Ui.dp(a, 2f), Ui.dp(a, 3f), Ui.dp(a, 2f), Ui.dp(a, 3f)) }
            setOnClickListener { act(); re() }
        }

    private fun View.markSel(a: Activity, on: Boolean) {
        // Glyph views show selection through their on flag. Other views get a light rounded
        // highlight background, or none when deselected.
        if (this is Glyph) this.on = on else background = if (on) Ui.rounded(0xFFE3E8F5.toInt(), Ui.dp(a, 10f).toFloat()) else null
    }

    private fun lab(a: Activity, s: String) =
        Ui.text(a, s, 13f, Ui.MUTED, true).apply { setPadding(0, Ui.dp(a, 10f), 0, Ui.dp(a, 2f)) }
}
