package de.sydaro.pdfstift

import android.graphics.Bitmap

/** Schnittstelle zum Anzeiger für die Werkzeuge. */
interface ToolHost : FileHost {
    val doc: DocView
    val docPath: String
    /**
     * Each button is a label and action pair; endMode closes the mode.
     */
    fun showMode(text: String, buttons: List<Pair<String, () -> Unit>>)
    fun modeText(t: String)
    fun endMode()                   // Werkzeugmodus beenden
    fun reload()                    // Dokument neu laden
    fun showThumbs()
    fun pickImage(cb: (Bitmap?) -> Unit)
}
