package de.sydaro.pdfstift

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

/** Was Create und Handout von ihrem Gastgeber brauchen: Dateiauswahl, Ordner, Öffnen. */
interface FileHost {
    val act: AppCompatActivity
    var folder: String                // Bibliotheksordner für neue Dateien
    fun pickFiles(types: Array<String>, cb: (List<Uri>) -> Unit)
    fun openPath(path: String)        // Bibliothekspfad im Anzeiger öffnen
}
