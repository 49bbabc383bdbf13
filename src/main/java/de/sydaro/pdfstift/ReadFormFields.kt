/*
 * Loads the PDF with PDFBox using temp-file-only buffering and walks the AcroForm field tree. It
 * turns each fillable terminal field into a five-string array that showFormDialog reads by index
 * to build its controls.
 */
package de.sydaro.pdfstift

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDChoice
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDPushButton
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDRadioButton
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTerminalField

/**
 * AcroForm-Felder vom PDFBox-Dokument lesen:
 * vollqualifizierter Name, Typ (tx/cb/rb/ch), aktueller Wert,
 * Optionen, Bezeichnung (alternate field name). Signatur- und Button-
 * Felder erscheinen nicht im Ausfüll-Dialog. Bei Fehlern wird eine
 * leere Liste geliefert.
 */
fun readFormFields(path: String): List<Array<String>> = try {
    // use closes the document on every path, including the early returns when there is no form or
    // field tree.
    PDDocument.load(Store.pdfFile(path), MemoryUsageSetting.setupTempFileOnly()).use { d ->
        val acroForm = d.getDocumentCatalog().getAcroForm() ?: return emptyList()
        val tree = acroForm.getFieldTree() ?: return emptyList()
        // Only terminal fields hold values; non-terminal nodes in the tree just group their
        // children.
        tree.filterIsInstance<PDTerminalField>()
            .filter { it !is PDSignatureField && it !is PDPushButton }
            .map { f ->
                val type = when (f) {
                    is PDCheckBox -> "cb"
                    is PDRadioButton -> "rb"
                    is PDChoice -> "ch"
                    else -> "tx"
                }
                // Radio groups report their on-values as options, so the dialog's spinner can
                // offer one entry per button.
                val opts = when (f) {
                    is PDChoice -> f.getOptionsDisplayValues()
                    is PDRadioButton -> f.getOnValues().toList()
                    else -> emptyList()
                }
                // Check boxes become "1" or "", so the dialog only needs to test for emptiness and
                // never needs the box's export value.
                val value = when (f) {
                    is PDCheckBox -> if (f.isChecked()) "1" else ""
                    else -> f.getValueAsString() ?: ""
                }
                arrayOf(
                    f.getFullyQualifiedName(),
                    type,
                    value,
                    opts.joinToString("\u0001"),
                    f.getAlternateFieldName() ?: ""
                )
            }
    }
} catch (e: Exception) {
    // The empty result makes the dialog show its no-fields message.
    Crash.report("Formular lesen", e)
    emptyList()
}
