/*
 * Draws small toolbar icons straight onto a Canvas from one View, picking a painter by style and
 * then a shape by the kind string. onDraw sends control to swatch, width, tool or fav. tool and
 * fav translate and scale the canvas so their shapes keep fixed coordinates however big the view
 * is: 24 units for tools and a 28×44 box for favourites. The three Paint objects are shared by
 * every painter, so a colour, width, alpha or path effect set in one pass stays until some later
 * step sets it again. Setting on calls invalidate, so a selection change repaints at once.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/**
 * Hand-drawn Canvas icons (round caps and joins). Roles by style:
 *   FAV    — 28×44 page with the tool on top, lifted when `on`
 *   TOOL   — 24-unit pictogram, on a soft tile when `on`
 *   SWATCH — colour dot; `on` = outlined selection ring
 *   WIDTH  — stroke-width bar, on a soft tile when `on`
 * The view draws centered in whatever size the caller gives it.
 */
class Glyph(
    ctx: Context,
    val kind: String,
    var color: Int,          // band / ring / tile accent
    val style: Int,
    var widthPx: Float = 0f
) : View(ctx) {

    companion object {
        /**
         * Any style outside these four falls into the else branch of onDraw and is drawn as FAV.
         */
        const val FAV = 0; const val TOOL = 1; const val SWATCH = 2; const val WIDTH = 3
    }

    /**
     * The setter invalidates so the selection look is redrawn without the caller asking.
     */
    var on = false
        set(v) { field = v; invalidate() }

    /**
     * Used to turn dp sizes into pixels for swatches, width bars, tiles and the fav selection dot,
     * while tool and fav shapes rely on their own canvas scale.
     */
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val NAVY = 0xFF1E2F6E.toInt()
    private val INK = 0xFF2A2F3A.toInt()
    private val SOFT = 0xFFE7EBF4.toInt()

    /**
     * Perceived brightness with weights 299/587/114, which sum to 1000. Pure yellow (255,255,0)
     * gives (76245+149685)/1000 = 225 in integer division, so it counts as light, just as white
     * (255) does.
     */
    private fun light(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000 > 200

    /**
     * FAV and any unknown style share the else branch.
     */
    override fun onDraw(c: Canvas) = when (style) {
        TOOL -> tool(c); SWATCH -> swatch(c); WIDTH -> width(c); else -> fav(c)
    }

    private fun swatch(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // Leaves a 3dp margin on the shorter side. For a 40×48 px view at density 2 this gives
        // 40/2 − 6 = 14 px.
        val r = Math.min(width, height) / 2f - 3f * density
        fill.color = color
        // Selected draws an outer ring at r plus a dot shrunk by 4.2dp, leaving a visible gap.
        // Unselected draws only a dot at r − 2.5dp.
        if (on) {
            // The fill paint is briefly used as a stroke, and its style is set back to FILL right
            // after so later fills are solid.
            fill.style = Paint.Style.STROKE; fill.strokeWidth = 2.2f * density
            c.drawCircle(cx, cy, r, fill)
            fill.style = Paint.Style.FILL
            c.drawCircle(cx, cy, r - 4.2f * density, fill)
        } else {
            fill.style = Paint.Style.FILL
            c.drawCircle(cx, cy, r - 2.5f * density, fill)
            if (light(color)) {          // light swatch keeps a hairline ink ring
                // A faint translucent black outline keeps a light dot visible against a light
                // background.
                line.color = 0x22000000; line.strokeWidth = 1f * density
                c.drawCircle(cx, cy, r - 2.5f * density, line)
            }
        }
    }

    /** Stroke-width preview: a horizontal bar drawn at widthPx, on a soft pad when selected. */
    private fun width(c: Canvas) {
        if (on) {
            fill.color = SOFT
            // The soft pad is inset 2dp on every side.
            c.drawRoundRect(RectF(2f * density, 2f * density, width - 2f * density, height - 2f * density),
                10f * density, 10f * density, fill)
        }
        line.color = if (on) NAVY else INK
        // widthPx is multiplied by density, so in practice it is a dp value. The default 0 gives
        // Android's hairline stroke.
        line.strokeWidth = widthPx * density
        // The bar spans the middle 44% of the width (28% to 72%), so round caps add to its length
        // rather than touching the edges.
        c.drawLine(width * 0.28f, height / 2f, width * 0.72f, height / 2f, line)
    }

    private fun tool(c: Canvas) {
        if (on) {
            fill.color = SOFT
            c.drawRoundRect(RectF(2f * density, 2f * density, width - 2f * density, height - 2f * density),
                11f * density, 11f * density, fill)
        }
        // Fits a 32-unit square to the shorter side, so the 24-unit icon keeps a 4-unit margin. On
        // a 64 px square, s = 2, the icon is 48 px and the translate is (64 − 48)/2 = 8 px.
        val s = Math.min(width, height) / 32f
        c.save(); c.translate((width - 24 * s) / 2f, (height - 24 * s) / 2f); c.scale(s, s)
        val ink = if (on) NAVY else INK
        // The stroke width is in icon units, so the scale enlarges it. Colour, width and path
        // effect are set again on every draw because the hl and la branches change them.
        line.color = ink; line.strokeWidth = 1.7f; line.pathEffect = null
        fill.color = ink
        when (kind) {
            "+" -> {
                c.drawLine(12f, 6f, 12f, 18f, line)
                c.drawLine(6f, 12f, 18f, 12f, line)
            }
            "sh" -> {
                c.drawCircle(9f, 9.5f, 5f, line)
                c.drawRoundRect(RectF(11f, 11.5f, 20f, 20.5f), 1.5f, 1.5f, line)
            }
            "tx" -> {
                // Draws a translucent yellow highlight band under the letter, overriding the ink
                // fill set above.
                fill.color = 0x66FFD43B
                c.drawRoundRect(RectF(3f, 13f, 21f, 20f), 1.5f, 1.5f, fill)
                // The text size is in icon units and grows with the scale.
                text.color = ink; text.textSize = 15f; text.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                c.drawText("A", 12f, 18.5f, text)
            }
            "er" -> {   // eraser outline with a dividing line
                val p = Path()
                p.moveTo(7.5f, 19f); p.lineTo(4f, 15.5f)
                p.cubicTo(3.4f, 14.9f, 3.4f, 14f, 4f, 13.4f)
                p.lineTo(12.4f, 5f); p.cubicTo(13f, 4.4f, 13.9f, 4.4f, 14.5f, 5f)
                p.lineTo(19.5f, 10f); p.cubicTo(20.1f, 10.6f, 20.1f, 11.5f, 19.5f, 12.1f)
                p.lineTo(12.6f, 19f); p.close()
                c.drawPath(p, line)
                c.drawLine(9f, 9f, 15f, 15f, line)
                c.drawLine(12.6f, 19f, 20f, 19f, line)
            }
            "hl" -> {   // tapered marker over a highlight stroke
                val p = Path()
                p.moveTo(7f, 14f); p.lineTo(14.5f, 6.5f); p.lineTo(18.5f, 10.5f)
                p.lineTo(11f, 18f); p.lineTo(7f, 18f); p.close()
                c.drawPath(p, line)
                c.drawLine(9f, 12f, 13f, 16f, line)
                // The colour and width are changed only after the marker outline is drawn. The
                // next tool draw resets them at the top.
                line.color = 0xFFE0B400.toInt(); line.strokeWidth = 2.6f
                c.drawLine(4f, 21.5f, 13f, 21.5f, line)     // yellow ink swatch
            }
            "redo", "undo" -> {
                // Mirrors around x = 12, the icon centre, so redo is undo flipped horizontally.
                // The mirror is undone by the restore at the end.
                if (kind == "redo") c.scale(-1f, 1f, 12f, 12f)
                val a = Path(); a.moveTo(8.5f, 9f); a.lineTo(14.5f, 9f)
                a.cubicTo(18f, 9f, 20f, 11.2f, 20f, 14f); a.cubicTo(20f, 16.8f, 18f, 19f, 14.5f, 19f); a.lineTo(9f, 19f)
                c.drawPath(a, line)
                val head = Path(); head.moveTo(11.5f, 5.5f); head.lineTo(8f, 9f); head.lineTo(11.5f, 12.5f)
                c.drawPath(head, line)
            }
            "la" -> {
                // The dash applies only to the oval. It is cleared before the tail so the tail is
                // drawn solid.
                line.pathEffect = DashPathEffect(floatArrayOf(2.4f, 2.2f), 0f)
                c.drawOval(RectF(3.5f, 4f, 20.5f, 15f), line)
                line.pathEffect = null
                val tail = Path(); tail.moveTo(8f, 14.5f); tail.cubicTo(6f, 17f, 7f, 20f, 10f, 20.5f)
                c.drawPath(tail, line)
            }
            "nt" -> {
                val note = Path()
                note.moveTo(4.5f, 5f); note.lineTo(19.5f, 5f); note.lineTo(19.5f, 15.5f)
                note.lineTo(11f, 15.5f); note.lineTo(7f, 19.5f); note.lineTo(7f, 15.5f); note.lineTo(4.5f, 15.5f); note.close()
                c.drawPath(note, line)
                c.drawLine(8f, 9f, 16f, 9f, line); c.drawLine(8f, 12f, 14f, 12f, line)
            }
            "pen" -> {
                val b = Path(); b.moveTo(4f, 20f); b.lineTo(5f, 16f); b.lineTo(15.5f, 5.5f)
                b.cubicTo(16.3f, 4.7f, 17.7f, 4.7f, 18.5f, 5.5f)
                b.cubicTo(19.3f, 6.3f, 19.3f, 7.7f, 18.5f, 8.5f); b.lineTo(8f, 19f); b.close()
                c.drawPath(b, line)
                c.drawLine(13.5f, 7.5f, 16.5f, 10.5f, line)
            }
            "grip" -> {      // the 2×3 drag handle dots
                fill.color = 0xFFAAB2C5.toInt()
                // Two columns by three rows give six dots.
                for (x in listOf(9f, 15f)) for (y in listOf(6f, 12f, 18f)) c.drawCircle(x, y, 1.5f, fill)
            }
            "tt" -> {
                text.color = ink; text.textSize = 19f; text.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                c.drawText("T", 12f, 19f, text)
            }
            "cam" -> {
                // Body outline
                c.drawRoundRect(RectF(3f, 7f, 21f, 19.5f), 2.5f, 2.5f, line)
                // Viewfinder — top bump above the body
                val vf = Path()
                vf.moveTo(8f, 7f)
                vf.lineTo(9.5f, 4.5f)
                vf.lineTo(14.5f, 4.5f)
                vf.lineTo(16f, 7f)
                c.drawPath(vf, line)
                // Lens
                c.drawCircle(12f, 13f, 3.6f, line)
            }
        }
        // Pops the centring translate and scale, and the redo mirror if any, so later drawing is
        // back in pixel coordinates.
        c.restore()
    }

    private fun fav(c: Canvas) {
        // Fits the 28×44 box without distortion. A 56×120 px view gives min(2, 2.727) = 2.
        val s = Math.min(width / 28f, height / 44f)
        // A selected face moves up 6 units. The page-based kinds shift by the full amount, and the
        // A tiles shift by half.
        val lift = if (on) -6f else 0f
        c.save()
        // Centres the box and then moves everything down a further 4 units.
        c.translate((width - 28 * s) / 2f, (height - 44 * s) / 2f + 4f * s)
        c.scale(s, s)
        when (kind) {
            "tx", "ul" -> {   // the A tile — tx filled with the colour, ul light with a coloured underline
                // The tile is 24 units tall and lifts by only 3 units when selected.
                val tile = RectF(2f, 6f + lift / 2f, 26f, lift / 2f + 30f)
                if (kind == "tx") { fill.color = color; c.drawRoundRect(tile, 7f, 7f, fill) }
                else { fill.color = 0xFFF3F5F9.toInt(); c.drawRoundRect(tile, 7f, 7f, fill) }
                text.color = INK; text.textSize = 16f; text.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                // The baseline is measured from tile.top, so the letter moves with the lifted
                // tile.
                c.drawText("A", 14f, tile.top + 17.5f, text)
                if (kind == "ul") {
                    fill.color = color
                    c.drawRoundRect(RectF(7f, tile.top + 19.5f, 21f, tile.top + 22f), 1f, 1f, fill)
                }
                if (on) {
                    line.color = NAVY; line.strokeWidth = 2.2f
                    c.drawRoundRect(RectF(tile.left - 1.5f, tile.top - 1.5f, tile.right + 1.5f, tile.bottom + 1.5f), 8.5f, 8.5f, line)
                }
            }
            "er" -> {
                // The whole face, page included, is shifted by the lift.
                c.translate(0f, lift)
                // The eraser page starts higher (14) than the default of 16.
                body(c, 8f, 20f, top = 14f)
                fill.color = 0xFFF4A7B9.toInt()
                c.drawRoundRect(RectF(8f, 6f, 20f, 18f), 3f, 3f, fill)
                fill.color = 0xFFB9C1D3.toInt()
                c.drawRect(8f, 16f, 20f, 18f, fill)
            }
            "pen" -> {
                c.translate(0f, lift)
                body(c, 7.5f, 20.5f)
                fill.color = 0xFFF1E4D3.toInt()     // barrel
                val barrel = Path()
                barrel.moveTo(7.5f, 16f); barrel.lineTo(20.5f, 16f)
                barrel.lineTo(16f, 6f); barrel.lineTo(12f, 6f); barrel.close()
                c.drawPath(barrel, fill)
                fill.color = color                   // the chosen ink
                val cap = Path()
                cap.moveTo(12f, 6f); cap.lineTo(16f, 6f); cap.lineTo(14f, 1.5f); cap.close()
                c.drawPath(cap, fill)
                // The band reuses the fill, which still holds the ink colour set for the cap.
                c.drawRect(7.5f, 19f, 20.5f, 24f, fill) // band in the ink colour
            }
            "hl" -> {
                c.translate(0f, lift)
                body(c, 6.5f, 21.5f)
                // Alpha must be set after color, because assigning a colour also replaces the
                // paint's alpha.
                fill.color = color; fill.alpha = 235
                val mark = Path()
                mark.moveTo(9f, 16f); mark.lineTo(19f, 16f); mark.lineTo(19f, 6f); mark.lineTo(9f, 10f); mark.close()
                c.drawPath(mark, fill)
                // Sets alpha back to opaque so the band below is drawn solid in the ink colour.
                fill.alpha = 255
                c.drawRect(6.5f, 19f, 21.5f, 24f, fill)
            }
        }
        c.restore()
        // Drawn after restore, so it uses pixel coordinates and dp sizes. It sits 3dp above the
        // bottom edge.
        if (on && kind != "tx" && kind != "ul")   // selection dot below the face; the A tiles draw their own ring
            run { fill.color = NAVY; c.drawCircle(width / 2f, height - 3f * density, 2.2f * density, fill) }
    }

    /** Page body shared by er/pen/hl. */
    private fun body(c: Canvas, l: Float, r: Float, top: Float = 16f) {
        fill.color = Color.WHITE
        // The page runs down to y = 46, below the 44-unit box, so its lower part can extend past
        // the scaled area.
        val page = RectF(l, top, r, 46f)
        c.drawRoundRect(page, 2.5f, 2.5f, fill)
        // The outline is stroked over the same rectangle as the white fill, with the dash cleared
        // so the border is solid.
        line.color = 0xFFD3D9E6.toInt(); line.strokeWidth = 1f; line.pathEffect = null
        c.drawRoundRect(page, 2.5f, 2.5f, line)
    }
}
