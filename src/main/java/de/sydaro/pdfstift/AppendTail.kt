/*
 * Copies out's bytes from offset baseLen onward into t, replacing t.
 */
package de.sydaro.pdfstift

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

suspend fun appendTail(out: File, baseLen: Long, t: File) {
    // Kopiert alles ab Offset baseLen aus out nach t.
    RandomAccessFile(out, "r").use { src ->
        src.seek(baseLen)
        FileOutputStream(t).use { tailOut ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            // read yields -1 at end, so baseLen beyond out's length leaves t empty.
            while (src.read(buf).also { n = it } >= 0) tailOut.write(buf, 0, n)
        }
    }
}
