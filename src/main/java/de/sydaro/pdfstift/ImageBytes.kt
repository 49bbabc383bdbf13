/*
 * Compresses a bitmap to PNG or JPEG bytes on a background dispatcher, shrinking large images
 * first.
 */
package de.sydaro.pdfstift

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/** Liefert den Bild-Inhalt als JPEG/PNG-Bytes (auf max. 2000px verkleinert). */
suspend fun imageBytes(bmp: Bitmap, png: Boolean): ByteArray = withContext(Dispatchers.Default) {
    val maxDim = 2000f
    // For example, 4000×3000 gives a scale of 0.5 and becomes 2000×1500, while images whose longer
    // side is at most 2000 pixels stay unscaled.
    val scale = maxDim / maxOf(bmp.width, bmp.height)
    val src = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).roundToInt(), (bmp.height * scale).roundToInt(), true) else bmp
    val out = ByteArrayOutputStream()
    // Quality 85 applies to JPEG, and PNG ignores it because it is lossless.
    src.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 85, out)
    out.toByteArray()
}
