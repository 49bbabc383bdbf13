/*
 * Applies entered values to the AcroForm fields of a PDF inside a PageOps.custom edit, then closes
 * progress and either alerts the returned error or confirms and reloads. Each touched field, its
 * widgets and their appearances go to Tools.mark, followed by the form and the catalog.
 */
package de.sydaro.pdfstift

import android.app.Activity

import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDChoice
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDRadioButton
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField

suspend fun fillForm(path: String, values: Map<String, String>, pr: Ui.Progress, a: Activity, reload: () -> Unit) {
    val err = PageOps.custom(path, "Formular") { doc ->
        val form = doc.documentCatalog.acroForm
        form.fieldTree.filterIsInstance<PDTerminalField>().forEach { f ->
            val v = values[f.fullyQualifiedName] ?: return@forEach
            // An empty value unchecks a checkbox and clears a text field, but leaves radio and
            // choice fields as they are.
            when (f) {
                is PDCheckBox -> if (v.isNotEmpty()) f.check() else f.unCheck()
                is PDRadioButton -> if (v.isNotEmpty()) f.value = v
                is PDChoice -> if (v.isNotEmpty()) f.setValue(v)
                is PDTextField -> f.value = v
                else -> {}
            }
            Tools.mark(f.cosObject)
            f.widgets.forEach { w ->
                Tools.mark(w.cosObject)
                Tools.mark(w.cosObject.getDictionaryObject(COSName.AP))
                w.appearance?.cosObject?.let { Tools.mark(it) }
            }
        }
        Tools.mark(form.cosObject)
        Tools.mark(doc.documentCatalog.cosObject)
        true
    }
    pr.close()
    if (err != null) Ui.alert(a, "Nicht gespeichert", err)
    else { Ui.toast(a, "Formular gespeichert."); reload() }
}
