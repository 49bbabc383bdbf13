package de.sydaro.pdfstift

import android.graphics.Paint
import android.graphics.Typeface

import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONObject

/*
 * Object-text styling model for the text tool.
 * One TextStyle describes an object-text annotation's look (size, color,
 * weight, slant, background, border) and computes its bounding box.
 */
class TextStyle(
    val text: String,
    val fs: Float,     // font size
    val c: String,     // color
    val b: Boolean,    // bold
    val i: Boolean,    // italic
    val bg: String,    // background, "" = omitted
    val bo: String     // border, "" = omitted
) {
    fun typeface(): Typeface = Typeface.create(
        Typeface.SANS_SERIF,
        (if (b) Typeface.BOLD else Typeface.NORMAL) or (if (i) Typeface.ITALIC else Typeface.NORMAL)
    )

    /**
     * Bounding box for this text as (width, height).
     * First baseline is at top + fs*0.8; line spacing = fs*1.25,
     * bottom = top + (n-1)*lineSpacing + fs*0.3.
     */
    fun measure(): Pair<Float, Float> {
        val paint = Paint().apply { textSize = fs; typeface = typeface() }
        val lines = text.split("\n")
        // split always yields at least one element, so first() cannot fail; empty text measures 0
        // wide.
        val width = lines.drop(1).fold(paint.measureText(lines.first())) { acc, l -> max(acc, paint.measureText(l)) }
        // Only line gaps scale with line count, so a single line is fs*1.1 tall; for fs=10 and
        // three lines, 8 + 25 + 3 = 36.
        val height = fs * 0.8f + (lines.size - 1) * fs * 1.25f + fs * 0.3f
        return width to height
    }

    /** Write the style fields plus the computed bw/bh into an object-text shape. */
    fun applyTo(s: JSONObject): JSONObject {
        val (w, h) = measure()
        // Rounds to two decimals, e.g. 13.456 becomes 13.46.
        val r2 = { v: Float -> ((v * 100).roundToInt() / 100.0) }
        s.put("t", "txt").put("text", text).put("fs", r2(fs)).put("c", c)
            .put("bw", r2(w)).put("bh", r2(h))
        // Absent flags are removed, not written as 0, so restyling an existing shape drops stale
        // b, i, bg or bo keys.
        if (b) s.put("b", 1) else s.remove("b")
        if (i) s.put("i", 1) else s.remove("i")
        if (bg.isNotEmpty()) s.put("bg", bg) else s.remove("bg")
        if (bo.isNotEmpty()) s.put("bo", bo) else s.remove("bo")
        return s
    }
}
