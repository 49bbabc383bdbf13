/*
 * Builds the app's views in code: a colour palette, density-scaled sizes, styled text views and
 * buttons, layout params, toasts, alert dialogs and byte-size labels. Progress shows a modal
 * dialog as soon as it is constructed; callers feed set() with byte counts and must call close()
 * to dismiss it.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

object Ui {
    const val NAVY = 0xFF1E2F6E.toInt()
    const val MUTED = 0xFF6B7280.toInt()
    const val LINE = 0xFFD5D9E2.toInt()
    const val BG = 0xFFE9ECF2.toInt()
    const val INK = 0xFF1B1F29.toInt()

    /**
     * Multiplies by screen density and truncates, so 12f at density 2.75 gives 33 pixels.
     */
    fun dp(c: Context, v: Float) = (v * c.resources.displayMetrics.density).toInt()

    fun text(c: Context, s: String = "", size: Float = 16f, color: Int = INK, bold: Boolean = false) =
        TextView(c).apply { text = s; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

    fun rounded(fill: Int, radius: Float, stroke: Int = 0, strokeW: Int = 0) = GradientDrawable().apply {
        setColor(fill); cornerRadius = radius; if (strokeW > 0) setStroke(strokeW, stroke)
    }

    fun button(c: Context, s: String, primary: Boolean = false, onClick: () -> Unit) =
        Button(c).apply {
            text = s; isAllCaps = false; textSize = 16f
            setTextColor(if (primary) Color.WHITE else NAVY)
            // Primary buttons get a navy fill and stroke width 0, which skips setStroke; other
            // buttons are white with a 1 dp LINE border.
            background = rounded(if (primary) NAVY else Color.WHITE, dp(c, 12f).toFloat(),
                LINE, if (primary) 0 else dp(c, 1f))
            setPadding(dp(c, 18f), dp(c, 10f), dp(c, 18f), dp(c, 10f))
            setOnClickListener { onClick() }
        }

    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight)

    /**
     * z chooses the long toast duration.
     */
    fun toast(c: Context, s: String, z: Boolean = false) =
        Toast.makeText(c, s, if (z) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

    fun alert(a: Activity, title: String, msg: String, ok: String = "OK",
              cancel: String? = null, onOk: () -> Unit = {}) {
        // The negative button is added only when a cancel label is given, and it only closes the
        // dialog.
        AlertDialog.Builder(a).setTitle(title).setMessage(msg)
            .setPositiveButton(ok) { _, _ -> onOk() }
            .apply { if (cancel != null) setNegativeButton(cancel, null) }
            .show()
    }

    /**
     * Below 1 MiB the size is shown as whole KB, truncated and at least 1, so 500 bytes gives "1
     * KB". From 1 MiB up it is shown as MB with one decimal and a comma separator, so 1_572_864
     * gives "1,5 MB".
     */
    fun mb(b: Long) = if (b < 1_048_576) "${(b / 1024).coerceAtLeast(1)} KB"
                      else "%.1f MB".format(b / 1_048_576.0).replace('.', ',')

    fun row(c: Context, vararg views: View) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        views.forEach { addView(it) } }

    /** Progress-Dialog mit Fortschrittsbalken. */
    class Progress(a: Activity, title: String) {
        /**
         * A max of 1000 gives per-mille steps; the bar stays indeterminate until set() gets a
         * positive total.
         */
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; isIndeterminate = true }
        val label = text(a, "", 14f, MUTED)
        val dlg: AlertDialog = run {
            val box = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(a, 24f), dp(a, 8f), dp(a, 24f), dp(a, 4f))
                addView(bar, lp()); addView(label, lp())
            }
            AlertDialog.Builder(a).setTitle(title).setView(box).setCancelable(false).create()
        }
        /**
         * The dialog cannot be cancelled by the user, so only close() removes it.
         */
        init { dlg.show() }
        fun set(done: Long, total: Long) {
            // Multiplying before dividing keeps the Long precise: 3 MB done of 12 MB gives 250. A
            // total of zero or less leaves the bar unchanged, and the label then shows only the
            // done size.
            if (total > 0) { bar.isIndeterminate = false; bar.progress = (1000 * done / total).toInt() }
            label.text = if (total > 0) "${mb(done)} von ${mb(total)}" else mb(done)
        }
        fun close() = dlg.dismiss()
    }
}
