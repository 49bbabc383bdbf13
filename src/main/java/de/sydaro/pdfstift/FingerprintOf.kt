/*
 * Returns the fingerprint string that Burn.fingerprint computes for the base file.
 */
package de.sydaro.pdfstift

import java.io.File

suspend fun fingerprintOf(base: File): String = Burn.fingerprint(base)
