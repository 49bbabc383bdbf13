package de.sydaro.pdfstift

import java.io.File

suspend fun uploadMove(out: File, base: File) {
    // Scheitert das Umbenennen, wird kopiert und die Quelle gelöscht.
    if (!out.renameTo(base)) {
        // Overwrite replaces base; out is deleted only after the copy succeeded.
        out.copyTo(base, overwrite = true)
        out.delete()
    }
}
