/*
 * Copies u.prev over out, replacing it, and returns out.
 */
package de.sydaro.pdfstift

import java.io.File

suspend fun restorePrev(u: PageOps.Undo, out: File): File = u.prev.copyTo(out, overwrite = true)
