/*
 * Splits input on commas or semicolons, drops blank entries, stores the tags, and toasts Meta's
 * message or a success note.
 */
package de.sydaro.pdfstift

import android.app.Activity

suspend fun saveTagsAndToast(path: String, v: String, a: Activity, done: () -> Unit) {
    val list = v.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
    val s = Meta.setTags(path, list)
    Ui.toast(a, s ?: "Schlagwörter gespeichert.")
    done()
}
