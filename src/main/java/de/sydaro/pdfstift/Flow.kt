/*
 * Arranges child views in wrapping rows, or in columns when vertical is set, during Android's
 * measure and layout passes. onMeasure measures each visible child with no limit, walks the
 * children along the main axis, and starts a new line when the next child would pass the available
 * length or carries the BREAK tag. It adds up the line thicknesses to get the cross size. onLayout
 * takes the measured sizes, repeats the line assignment against the final bounds, then places each
 * line's children one after another and centers them across the line. Both passes read margins
 * through MarginLayoutParams, which the overrides at the end supply.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Einfaches Wrapping-Layout: Kinder werden in horizontalen Reihen (waagerecht) oder senkrechten
 * Spalten (senkrecht) mit einem Abstand von 2dp angeordnet und umgebrochen, sobald die verfügbare
 * Breite (waagerecht) bzw. Höhe (senkrecht) des Containers überschritten wird. Kinder mit
 * [BREAK]-Tag erzwingen einen Umbruch und werden selbst nicht platziert.
 */
class Flow(ctx: Context, var vertical: Boolean) : ViewGroup(ctx) {
    /**
     * Matched with == against each child's tag, so any child whose tag equals this string acts as
     * a line break.
     */
    companion object { const val BREAK = "break" }
    /**
     * 2dp in pixels, truncated by toInt: at density 2.75 this is 5.5, so 5px.
     */
    private val gap = (2 * resources.displayMetrics.density).toInt()

    /**
     * The main axis is horizontal by default and vertical when vertical is true; the cross axis is
     * the other one.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED spec has no usable size, so the limit becomes Int.MAX_VALUE.
        val maxMain = if (vertical) {
            val h = MeasureSpec.getSize(heightMeasureSpec)
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else h
        } else {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else w
        }
        var mainPos = if (vertical) paddingTop else paddingLeft
        val padEnd = if (vertical) paddingBottom else paddingRight
        var crossPos = if (vertical) paddingLeft else paddingTop      // Position in der Querachse (Zeilen-Start)
        var crossHeight = 0                                            // Querdurchmesser der aktuellen Zeile
        var contentMain = 0                                            // größte erreichte Länge in der Hauptachse

        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            // Children are measured without a size limit, so each reports its own preferred size
            // and the wrapping is decided here.
            measureChild(c, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val lp = c.layoutParams as? MarginLayoutParams
            val childMain = if (vertical) c.measuredHeight + (lp?.topMargin ?: 0)    + (lp?.bottomMargin ?: 0)
                            else          c.measuredWidth  + (lp?.leftMargin ?: 0)   + (lp?.rightMargin ?: 0)
            val childCross = if (vertical) c.measuredWidth  + (lp?.leftMargin ?: 0)   + (lp?.rightMargin ?: 0)
                             else          c.measuredHeight + (lp?.topMargin ?: 0)    + (lp?.bottomMargin ?: 0)

            val forceBreak = c.tag == BREAK
            val startPos = if (vertical) paddingTop else paddingLeft
            // mainPos > startPos keeps the first child of each line in place even if it is longer
            // than maxMain. mainPos already holds the gap after the previous child. Example with
            // no padding, maxMain 100 and gap 5: after a 60px child mainPos is 65, so a 35px child
            // fits (65 + 35 = 100, which is not greater than 100) but a 36px child wraps.
            if (forceBreak || (mainPos > startPos && mainPos + childMain + padEnd > maxMain)) {
                // Lines are separated by twice the gap. A BREAK on a line that is still empty also
                // advances by this amount.
                crossPos += crossHeight + gap * 2
                crossHeight = 0
                mainPos = startPos
                if (forceBreak) continue
            }
            mainPos += childMain + gap
            // This length includes the gap after the line's last child.
            contentMain = maxOf(contentMain, mainPos)
            crossHeight = maxOf(crossHeight, childCross)
        }

        // This is the cross offset of the last line, plus that line's thickness, plus the closing
        // padding.
        val totalCross = crossPos + crossHeight + (if (vertical) paddingRight else paddingBottom)
        // Only the main-axis size goes through resolveSize against the parent's spec. The cross
        // size is reported as computed.
        setMeasuredDimension(
            if (vertical) totalCross
            else resolveSize(contentMain + padEnd, widthMeasureSpec),
            if (vertical) resolveSize(contentMain + padEnd, heightMeasureSpec)
            else totalCross
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Wrapping here is tested against the final bounds rather than the measure spec.
        val maxMain = if (vertical) b - t else r - l
        var mainPos = if (vertical) paddingTop else paddingLeft
        val padEnd = if (vertical) paddingBottom else paddingRight
        var crossPos = if (vertical) paddingLeft else paddingTop
        val lines = mutableListOf<MutableList<View>>()
        // The list starts with one empty line, so children before the first wrap have somewhere to
        // go.
        var line = mutableListOf<View>(); lines.add(line)

        // Zeilen-/Spalten-Zuordnung wie in onMeasure (selbe Logik)
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (c.visibility == GONE) continue
            val lp = c.layoutParams as? MarginLayoutParams
            val childMain = if (vertical) c.measuredHeight + (lp?.topMargin ?: 0)  + (lp?.bottomMargin ?: 0)
                            else          c.measuredWidth  + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            val startPos = if (vertical) paddingTop else paddingLeft
            // Umbruch erzwingen (BREAK-Tag) oder wenn wir über den verfügbaren Bereich hinauslaufen
            if (c.tag == BREAK || (mainPos > startPos && mainPos + childMain + padEnd > maxMain)) {
                line = mutableListOf(); lines.add(line); mainPos = startPos
                // erzwungener Umbruch: das BREAK-Kind selbst erzeugt kein Element in der neuen Zeile
                if (c.tag == BREAK) continue
            }
            line.add(c)
            mainPos += childMain + gap
        }

        for (ln in lines) {
            // Lines left empty, for example by a BREAK, are skipped without moving crossPos.
            if (ln.isEmpty()) continue
            // Zeilen-Querdurchmesser als Maximum über die Kinder in der Zeile
            var rowCross = ln.first().let { c ->
                val lp = c.layoutParams as? MarginLayoutParams
                (if (vertical) c.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
                       else c.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0))
            }
            // The line's thickness includes the cross-axis margins.
            ln.drop(1).forEach { c ->
                val lp = c.layoutParams as? MarginLayoutParams
                val cl = if (vertical) c.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
                         else c.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
                if (rowCross < cl) rowCross = cl
            }

            // Each line starts again at the leading padding.
            var itemMain = if (vertical) paddingTop else paddingLeft
            for (c in ln) {
                val lp = c.layoutParams as? MarginLayoutParams
                if (vertical) {
                    // Kind in der Spalte zentrieren (horizontal)
                    val offsetCross = (rowCross - c.measuredWidth) / 2
                    val left = crossPos + offsetCross
                    val top  = itemMain + (lp?.topMargin ?: 0)
                    c.layout(left, top, left + c.measuredWidth, top + c.measuredHeight)
                    itemMain += c.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
                } else {
                    val offsetCross = (rowCross - c.measuredHeight) / 2
                    val left = itemMain + (lp?.leftMargin ?: 0)
                    val top  = crossPos + offsetCross
                    c.layout(left, top, left + c.measuredWidth, top + c.measuredHeight)
                    itemMain += c.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
                }
                itemMain += gap
            }
            crossPos += rowCross + gap * 2
        }
    }

    /**
     * addView converts params that fail checkLayoutParams through this method. Only width and
     * height carry over, so the margins start at zero.
     */
    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)
    override fun generateDefaultLayoutParams(): LayoutParams = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
