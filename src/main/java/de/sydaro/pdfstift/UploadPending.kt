/*
 * Uploads pending local recordings from the Rec directory on the IO dispatcher.
 */
package de.sydaro.pdfstift

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ausstehende lokale Aufnahmen hochladen. */
internal suspend fun MainActivity.uploadPending() {
    withContext(Dispatchers.IO) { Rec.uploadPending(Rec.dir(this@uploadPending)) }
}
