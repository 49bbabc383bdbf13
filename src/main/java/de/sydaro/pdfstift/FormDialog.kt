/*
 * Reads the PDF's form fields off the main thread, closes the progress indicator and builds one
 * labelled control per field inside a scrollable dialog. On save, each control's state is turned
 * back into a string keyed by the field's fully qualified name. That map goes to fillForm in
 * Store.scope, along with a new progress indicator and the reload callback.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Formularfelder-Dialog: Felder anzeigen, ausfüllen und speichern. */
suspend fun showFormDialog(pr: Ui.Progress, activity: Activity, path: String, reload: () -> Unit) {
    // readFormFields returns an empty list on any error, so a broken file also ends up in the
    // no-fields alert below.
    val fields = withContext(Dispatchers.IO) { readFormFields(path) }
    pr.close()
    if (fields.isEmpty()) {
        Ui.alert(activity, "Formular", "Diese PDF hat keine ausfüllbaren Felder.")
        return
    }
    val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Tools.dp(activity, 20f), Tools.dp(activity, 8f), Tools.dp(activity, 20f), Tools.dp(activity, 8f))
    }
    val controls = ArrayList<Pair<Array<String>, View>>()
    fields.forEach { f ->
        val label = f[4].ifBlank { f[0] }
        box.addView(Ui.text(activity, label, 13f, Ui.MUTED).apply {
            setPadding(0, Tools.dp(activity, 10f), 0, 0)
        })
        val view: View = when (f[1]) {
            "cb" -> CheckBox(activity).apply {
                // readFormFields encodes a checked box as "1" and an unchecked one as "", so any
                // non-empty value counts as checked.
                isChecked = f[2].isNotEmpty()
                text = "angekreuzt"
            }
            "ch", "rb" -> Spinner(activity).apply {
                val opts = listOf("") + f[3].split("\u0001").filter { it.isNotEmpty() }
                adapter = ArrayAdapter(
                    activity, android.R.layout.simple_spinner_dropdown_item, opts
                )
                // A current value that is not among the options gives index -1, which falls back
                // to the empty entry at 0.
                setSelection(opts.indexOf(f[2]).coerceAtLeast(0))
            }
            else -> EditText(activity).apply {
                setText(f[2])
                setTextSize(16f)
            }
        }
        box.addView(view, Ui.lp())
        // Keeps each field's array next to its control, so saving can take the name from f[0] and
        // convert by control type.
        controls.add(f to view)
    }
    AlertDialog.Builder(activity)
        .setTitle("Formular ausfüllen")
        .setView(ScrollView(activity).apply { addView(box) })
        .setPositiveButton("Speichern") { _, _ ->
            val values = controls.associate { (f, v) ->
                f[0] to when (v) {
                    is CheckBox -> if (v.isChecked) "1" else ""
                    is Spinner -> (v.selectedItem as? String) ?: ""
                    is EditText -> v.text.toString()
                    else -> ""
                }
            }
            val p = Ui.Progress(activity, "Formular wird gespeichert …")
            Store.scope.launch {
                fillForm(path, values, p, activity, reload)
            }
        }
        .setNegativeButton("Abbrechen", null)
        .show()
}
