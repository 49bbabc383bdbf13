/*
 * Calls done on every spinner selection. Losing the selection does nothing.
 */
package de.sydaro.pdfstift

import android.view.View
import android.widget.AdapterView

internal class PickTargetListener(private val done: () -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) { done() }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
