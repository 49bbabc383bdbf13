package de.sydaro.pdfstift

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Auswahl-Handles:
 *  - gestrichelter Rahmen um die Box
 *  - Eck-Scheiben: weiß gefüllt, Strichstärke 1,5 dp, Ø 14 dp
 *  - Drehgriff: mittig oben, mit Stiel
 * Ein Transform, drei Unterarten über den gespeicherten kind-String.
 */
object SelUi {
    const val KNOB_DP = 7f   // Radius der Eck-Scheiben (Ø 14 dp)
    const val ROT_DP = 30f

    private val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Ui.NAVY
    }
    private val knobFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }
    private val knobLine = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Ui.NAVY }
    private val rotFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Ui.NAVY }

    /** Vorschau-Transform einer Geste an der Auswahl. */
    class Xf(
        val kind: String,            // scale | move | rot
        val dx: Float = 0f, val dy: Float = 0f,
        val f: Float = 1f, val ax: Float = 0f, val ay: Float = 0f,
        val deg: Float = 0f
    ) {
        /** Wendet den Transform auf die Leinwand an; unbekannte Arten bleiben ohne Wirkung. */
        fun apply(c: Canvas) {
            when (kind) {
                "move" -> c.translate(dx, dy)
                "rot" -> c.rotate(deg, ax, ay)
                "scale" -> c.scale(f, f, ax, ay)
            }
        }
        fun box(b: RectF): RectF = when (kind) {
            "move" -> RectF(b).apply { offset(dx, dy) }
            "scale" -> RectF(
                ax + (b.left - ax) * f, ay + (b.top - ay) * f,
                ax + (b.right - ax) * f, ay + (b.bottom - ay) * f
            ).apply { sort() }
            else -> RectF(b) // Drehung: Box bleibt, das Bild tut's
        }
        /**
         * This is true when the transform leaves the box as it is; unknown kinds are never counted
         * as none.
         */
        val none: Boolean
            get() = (kind == "move" && dx == 0f && dy == 0f) ||
                    (kind == "scale" && f == 1f) || (kind == "rot" && deg == 0f)
    }

    /** Anfasser-Treffer: "rot", eine Ecke ("nw", "ne", "sw", "se"), "move" oder null = außerhalb. */
    fun hit(b: RectF, x: Float, y: Float, u: Float): String? {
        val hit = 18 * u
        val rotX = b.centerX()
        val rotY = b.top - ROT_DP * u
        // The rotation handle is tested first, so it wins where it overlaps a corner on small
        // boxes.
        if (hypot((x - rotX).toDouble(), (y - rotY).toDouble()).toFloat() <= hit) return "rot"
        val corners = listOf(
            "nw" to (b.left to b.top), "ne" to (b.right to b.top),
            "sw" to (b.left to b.bottom), "se" to (b.right to b.bottom)
        )
        // Only the nearest corner is checked against the radius; the return inside let leaves hit
        // directly.
        corners.minByOrNull { hypot((x - it.second.first).toDouble(), (y - it.second.second).toDouble()).toFloat() }
            ?.let { (n, p) -> if (hypot((x - p.first).toDouble(), (y - p.second).toDouble()).toFloat() <= hit) return n }
        // The move zone reaches 8 dp past the box.
        if (RectF(b).apply { inset(-8 * u, -8 * u) }.contains(x, y)) return "move"
        return null
    }

    /**
     * Zeichnet Rahmen, Eck-Scheiben und Drehgriff um [b], verschoben bzw.
     * skaliert nach [xf]; eine Drehung wird vorher auf die Leinwand gelegt.
     */
    fun draw(c: Canvas, b: RectF, u: Float, xf: Xf?) {
        c.save()
        // bei Drehung dreht die Leinwand Rahmen und Griffe gemeinsam
        if (xf != null && xf.kind == "rot") xf.apply(c)
        val bb = xf?.box(b) ?: b
        box.strokeWidth = 1.5f * u
        box.pathEffect = DashPathEffect(floatArrayOf(6 * u, 4 * u), 0f)
        c.drawRect(bb, box)
        val r = KNOB_DP * u
        knobLine.strokeWidth = 1.5f * u
        listOf(bb.left to bb.top, bb.right to bb.top, bb.left to bb.bottom, bb.right to bb.bottom).forEach { (x, y) ->
            c.drawCircle(x, y, r, knobFill)
            c.drawCircle(x, y, r, knobLine)
        }
        // Drehgriff: Stiel + gefüllter Kreis + Dreiviertelkreis als Symbol
        val rotY = bb.top - ROT_DP * u
        c.drawLine(bb.centerX(), bb.top, bb.centerX(), rotY + r, knobLine)
        c.drawCircle(bb.centerX(), rotY, r * 1.15f, rotFill)
        // knobFill is shared and reused for the corner discs, so it is switched to STROKE only for
        // the arc and set back to FILL right after; otherwise the next draw would get hollow
        // discs.
        knobFill.style = Paint.Style.STROKE
        knobFill.strokeWidth = 1.4f * u
        c.drawArc(bb.centerX() - r * 0.6f, rotY - r * 0.6f, bb.centerX() + r * 0.6f, rotY + r * 0.6f, -60f, 270f, false, knobFill)
        knobFill.style = Paint.Style.FILL
        c.restore()
    }

    /** Baut aus der Geste von (x0, y0) nach (x, y) im Modus [mode] den Transform. */
    fun xf(mode: String, b: RectF, x0: Float, y0: Float, x: Float, y: Float, u: Float): Xf {
        val dx = x - x0; val dy = y - y0
        if (mode == "move") return Xf("move", dx, dy)
        if (mode == "rot") {
            val cx = b.centerX(); val cy = b.centerY()
            val deg = Math.toDegrees((atan2(y - cy, x - cx) - atan2(y0 - cy, x0 - cx)).toDouble()).toFloat()
            // auf das 15°-Raster einrasten, wenn weniger als 4° entfernt
            val s = (deg / 15f).roundToInt() * 15f
            // Example: 43° snaps to 45°; 50° is 5° away and stays 50°.
            val snapped = if (abs(deg - s) < 4f) s else deg
            return Xf("rot", ax = cx, ay = cy, deg = snapped.roundToInt().toFloat())
        }
        // Ursprung = die der gegriffenen Ecke gegenüberliegende Ecke
        val ax = if (mode.contains('w')) b.right else b.left
        val ay = if (mode.contains('n')) b.bottom else b.top
        // die gegriffene Ecke
        val px = if (mode.contains('w')) b.left else b.right
        val py = if (mode.contains('n')) b.top else b.bottom
        // Faktor je Achse: verschobene Ecke gegen ursprünglichen Abstand zum Ursprung
        val fxRaw = abs(dx + px - ax) / max(0.001f, abs(px - ax))
        val fyRaw = abs(dy + py - ay) / max(0.001f, abs(py - ay))
        val f = when {
            // On a flat box the other axis has almost no length, so its factor would swing wildly.
            b.height() < 6 * u -> fxRaw // flache Box: nur die Breite treibt
            b.width() < 6 * u -> fyRaw  // schmale Box: nur die Höhe treibt
            else -> max(fxRaw, fyRaw)
        }
        // Untergrenze: längste Kante mindestens 24 dp; Obergrenze 20-fach
        val minSide = 24 * u
        val side = max(b.width(), b.height())
        // Example: longest side 60 px, u 2 gives a minimum of 48 px and fMin 0.8. A side under
        // 1.2 dp would need more than 20-fold; the upper bound then wins.
        val fMin = minSide / max(0.001f, side)
        val fc = f.coerceIn(min(fMin, 20f), 20f)
        return Xf("scale", f = fc, ax = ax, ay = ay)
    }
}
