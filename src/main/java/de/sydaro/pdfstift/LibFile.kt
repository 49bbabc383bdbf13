package de.sydaro.pdfstift

// Eine PDF-Datei der Bibliothek.
data class LibFile(
    val path: String,
    val folder: String,
    val name: String,
    val size: Long,
    val mtime: Long,
    val thumb: Boolean = false,
)
