/*
 * Forwards radio group changes to Notebook.onRadioChecked, along with the values captured when the
 * listener was created.
 */
package de.sydaro.pdfstift

import android.widget.EditText
import android.widget.RadioGroup
import kotlin.jvm.internal.Ref

/**
 * state and own are mutable Ref boxes, so any value the handler writes into them is seen by every
 * holder of the same box.
 */
internal class NotebookRadioListener(
    private val state: Ref.ObjectRef<FormStat>,
    private val items: List<BoardItem>,
    private val forPage: Boolean,
    private val own: Ref.BooleanRef,
    private val text: EditText,
    private val done: () -> Unit
) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, i: Int) =
        Notebook.onRadioChecked(state, items, forPage, own, text, done, group, i)
}
