/*
 * Copies base over f, replacing any existing f, and returns f.
 */
package de.sydaro.pdfstift

import java.io.File

suspend fun snapshot(base: File, f: File): File = base.copyTo(f, overwrite = true)
