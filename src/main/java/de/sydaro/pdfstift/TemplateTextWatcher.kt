/*
 * Marks the title as user-edited when its text changes while it has focus.
 */
package de.sydaro.pdfstift

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class TemplateTextWatcher(private val title: EditText, private val own: Ref.BooleanRef) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {
        // Changes made while the field lacks focus leave own as it is, and nothing here resets it
        // to false.
        if (title.hasFocus()) own.element = true
    }
    override fun afterTextChanged(s: Editable?) {}
}
