package de.sydaro.pdfstift

import java.io.File

/**
 * renameTo can fail, for example across file systems; the copy path covers that.
 */
suspend fun moveOver(out: File, base: File) {
    // Scheitert das Umbenennen, wird kopiert und die Quelle gelöscht.
    if (!out.renameTo(base)) {
        out.copyTo(base, overwrite = true)
        // Runs only after copyTo returned, so a throwing copy leaves out in place.
        out.delete()
    }
}
