/*
 * Copies the bytes behind a content URI into a file and returns the count.
 */
package de.sydaro.pdfstift

import android.net.Uri

import java.io.File

internal suspend fun MainActivity.copyUriToFile(uri: Uri, tmp: File): Long {
            contentResolver.openInputStream(uri)!!.use { inp -> tmp.outputStream().use { out -> return inp.copyTo(out) } }
        }
