package de.sydaro.pdfstift

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Rahmen um die Zeichenfläche: nimmt die Werkzeugleiste oben, unten, links, rechts oder
 *  frei schwebend auf; [center] trägt den Inhalt. */
class DockHost(private val activity: Activity) {
    private val dp = { v: Float -> Ui.dp(activity, v) }
    private val topSlot = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val bottomSlot = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val leftSlot = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    private val rightSlot = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    val center = FrameLayout(activity)
    val root = FrameLayout(activity).apply {
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(topSlot, Ui.lp())
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(leftSlot, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(center, Ui.lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                addView(rightSlot, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottomSlot, Ui.lp())
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Hängt die Leiste nach ihrem Dock ein; die schwebende an ihre gemerkte Stelle. */
    fun place(tb: ToolBar) {
        val v = tb.view
        (v.parent as? ViewGroup)?.removeView(v)
        v.translationX = 0f; v.translationY = 0f
        when (tb.dock) {
            "bottom" -> bottomSlot.addView(v, Ui.lp())
            "left" -> leftSlot.addView(v, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            "right" -> rightSlot.addView(v, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
            "float" -> {
                root.addView(v, FrameLayout.LayoutParams(dp(420f), ViewGroup.LayoutParams.WRAP_CONTENT))
                val p = Store.prefs()
                v.x = p.getFloat("tbFx", dp(24f).toFloat()); v.y = p.getFloat("tbFy", dp(24f).toFloat())
                // Nach dem Layout in den sichtbaren Bereich holen.
                v.post { moveFloat(v, 0f, 0f) }
            }
            else -> topSlot.addView(v, Ui.lp())
        }
    }

    /** Verschiebt die schwebende Leiste, ohne sie aus dem Rahmen zu schieben. */
    fun moveFloat(v: View, dx: Float, dy: Float) {
        if (root.width == 0) { v.x += dx; v.y += dy; return }
        val maxX = (root.width - v.width).coerceAtLeast(0).toFloat()
        val maxY = (root.height - v.height).coerceAtLeast(0).toFloat()
        v.x = (v.x + dx).coerceIn(0f, maxX)
        v.y = (v.y + dy).coerceIn(0f, maxY)
    }

    fun saveFloat(v: View) {
        Store.prefs().edit().putFloat("tbFx", v.x).putFloat("tbFy", v.y).apply()
    }
}
