/*
 * Renders one PDF page to a bitmap, and compresses a bitmap to JPEG bytes at quality 88.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal suspend fun renderPageJpeg(ctx: Context, path: String, i: Int): Pair<Bitmap, Float> {
    val src = PdfSource(ctx, Store.pdfFile(path))
    // The finally block closes the source even when rendering throws.
    try { return Acro.render(ctx, src, i, 1800) } finally { src.close() }
}

internal suspend fun compressPageJpeg(b: Bitmap): ByteArray {
    val out = ByteArrayOutputStream()
    b.compress(Bitmap.CompressFormat.JPEG, 88, out)
    // The bitmap is recycled here, so the caller must not use it afterwards.
    b.recycle()
    return out.toByteArray()
}
