/*
 * Builds a checkbox stacked above an optional muted hint and returns the container for layout plus
 * the checkbox for reading its state.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout

/** Ein Häkchen mit optionalem Hinweis darunter. */
fun check(c: Context, label: String, on: Boolean, hint: String? = null): Pair<LinearLayout, CheckBox> {
    val cb = CheckBox(c).apply { text = label; isChecked = on }
    val box = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; addView(cb) }
    if (hint != null) box.addView(Ui.text(c, hint, 13f, Ui.MUTED).apply {
        // The hint is indented 32dp and gets 6dp of bottom spacing.
        setPadding(Ui.dp(c, 32f), 0, 0, Ui.dp(c, 6f)) })
    return box to cb
}
