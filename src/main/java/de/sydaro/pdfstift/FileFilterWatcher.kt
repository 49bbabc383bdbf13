/*
 * Forwards each finished edit of the filter text to Tools.pickPdfUpd, together with the full file
 * list, the shared holder of shown files, the list view and the activity.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.ListView
import kotlin.jvm.internal.Ref

class FileFilterWatcher(
    private val shown: Ref.ObjectRef<List<LibFile>>,
    private val files: List<LibFile>,
    private val lv: ListView,
    private val activity: Activity
) : TextWatcher {
    /**
     * Runs after each change is applied, so the complete current text is passed on.
     */
    override fun afterTextChanged(s: Editable?) = Tools.pickPdfUpd(shown, files, lv, activity, s.toString())
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
