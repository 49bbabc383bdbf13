/*
 * Draws a small status light with an "OCR" label that mirrors the shared Ocr state and the
 * Settings.autoOcr switch. While recognition runs, a self-rescheduling runnable flips a brightness
 * flag at random intervals and redraws, so the dot glimmers. Callers must invoke update() whenever
 * the OCR state changes, because that is what restarts the flicker chain and re-measures the
 * label. The companion dialog shows the progress, lets the user stop or start recognition or
 * toggle automatic recognition, and then refreshes the light.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.random.Random

// Sieht aus wie eine Kontrollleuchte am Schaltpult – leuchtet sie, arbeitet etwas im Hintergrund
internal class OcrLed(ctx: Context) : View(ctx) {
    private val density = resources.displayMetrics.density
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11 * density
        color = Ui.MUTED
        isFakeBoldText = true
        letterSpacing = 0.06f
    }
    /**
     * Read by onDraw to pick the dot alpha while running: 190 when bright, 100 when dim.
     */
    private var bright = true
    private val flicker = object : Runnable {
        override fun run() {
            // Once OCR has ended the runnable does not repost itself, so the flicker chain dies on
            // its own.
            if (!Ocr.running) return
            // wie eine echte Glimmlampe, nicht einfach an und aus
            bright = if (bright) Random.nextFloat() < 0.4f else true
            invalidate()
            // The next tick comes after 60 to 319 ms.
            postDelayed(this, (60 + Random.nextInt(260)).toLong())
        }
    }

    init { contentDescription = "Texterkennung" }

    fun update() {
        // Removing the pending runnable first keeps a single chain; repeated update() calls would
        // otherwise stack chains and speed up the flicker.
        removeCallbacks(flicker)
        if (Ocr.running) post(flicker)
        // A relayout is needed because the width depends on the label, and "OCR 3/12" is wider
        // than "OCR".
        requestLayout()
        invalidate()
    }

    private fun label() =
        if (Ocr.running && Ocr.total > 0) "OCR ${Ocr.pg}/${Ocr.total}" else "OCR"

    override fun onMeasure(w: Int, h: Int) {
        // The incoming measure specs are ignored. The 22dp covers the dot area, with the circle
        // centre at 9dp and radius 3.5dp plus the 6dp gap (18.5dp), and leaves some margin.
        val width = (22 * density + txt.measureText(label())).toInt()
        val height = (32 * density).toInt()
        setMeasuredDimension(width, height)
    }

    override fun onDraw(c: Canvas) {
        val cy = height / 2f
        val cx = 9 * density
        val r = 3.5f * density
        when {
            Ocr.running -> {
                dot.style = Paint.Style.FILL
                dot.color = Color.parseColor("#C98A3A")
                dot.alpha = if (bright) 190 else 100
                c.drawCircle(cx, cy, r, dot)
            }
            Settings.autoOcr -> {
                dot.style = Paint.Style.FILL
                dot.color = Color.parseColor("#9AA0AA")
                dot.alpha = 140
                c.drawCircle(cx, cy, r, dot)
            }
            else -> {
                // leichter Ring = automatische Erkennung aus
                dot.style = Paint.Style.STROKE
                dot.strokeWidth = 1.3f * density
                dot.color = Color.parseColor("#9AA0AA")
                dot.alpha = 180
                c.drawCircle(cx, cy, r, dot)
            }
        }
        txt.alpha = if (Ocr.running || Settings.autoOcr) 200 else 110
        // With recognition neither running nor automatic, the label is faded to alpha 110 and
        // struck through.
        txt.isStrikeThruText = !Ocr.running && !Settings.autoOcr
        // Text starts at cx + r + 6dp = 18.5dp, and the baseline is lowered by 0.36 of the text
        // size to roughly centre the glyphs on the dot.
        c.drawText(label(), cx + r + 6 * density, cy + txt.textSize * 0.36f, txt)
    }

    /**
     * Drops the pending flicker so it does not keep firing on a detached view.
     */
    override fun onDetachedFromWindow() { removeCallbacks(flicker); super.onDetachedFromWindow() }

    companion object {
        fun dialog(h: ToolHost, led: OcrLed) {
            val act = h.act
            val dp = { v: Float -> Ui.dp(act, v) }
            val status = Ui.text(act,
                if (Ocr.running) "Läuft: Seite ${Ocr.pg} von ${Ocr.total}"
                else "Gerade läuft keine Texterkennung.", 15f)
            val now = CheckBox(act).apply {
                text = "Scans automatisch erkennen"
                isChecked = Settings.autoOcr
            }
            val lay = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20f), dp(8f), dp(20f), 0)
                addView(Ui.text(act, "Macht Scans durchsuchbar und markierbar – im Hintergrund, Sie können währenddessen weiterarbeiten.", 13f, Ui.MUTED))
                addView(status); addView(now)
            }
            val b = AlertDialog.Builder(act).setTitle("Texterkennung").setView(lay)
                .setNegativeButton("Schließen", null)
            // Stopping only sets a request flag that the recognition checks later, which is why
            // the toast says it stops after the current page.
            if (Ocr.running) b.setPositiveButton("Anhalten") { _, _ ->
                Ocr.stopReq = true
                Ui.toast(act, "Wird nach dieser Seite angehalten.")
            } else b.setPositiveButton("Diese PDF jetzt erkennen") { _, _ ->
                Ocr.autoForce(h)
                led.update()
            }
            // Das Häkchen schaltet sofort
            val dlg = b.show()
            // The listener is attached after show() so that dlg exists to dismiss. Switching off
            // while running requests a stop, and switching on starts recognition for the current
            // PDF and closes the dialog.
            now.setOnCheckedChangeListener { _, on ->
                Settings.autoOcr = on
                if (!on && Ocr.running) Ocr.stopReq = true
                Settings.push()
                led.update()
                if (on) { Ocr.autoForce(h); dlg.dismiss() }
            }
        }
    }
}
