package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import io.legere.pdfiumandroid.PdfDocument
import io.legere.pdfiumandroid.PdfiumCore
import java.io.File

/** Dünne Schicht über PdfiumAndroid. */
class PdfSource(ctx: Context, file: File) {
    /**
     * The descriptor must stay open while doc is in use and is closed only in close().
     */
    private val fd: ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val core = PdfiumCore(ctx)
    private val doc: PdfDocument = try { core.newDocument(fd) } catch (e: Exception) { fd.close(); throw e }
    val pageCount: Int = doc.pageCount

    // Seitengröße in PDF-Punkten.
    fun size(index: Int): Pair<Float, Float> = doc.openPage(index).use { page ->
        page.pageWidthPoint.toFloat() to page.pageHeightPoint.toFloat()
    }

    /** Rendert die Seite in der Größe drawW×drawH, um (offX, offY) nach links/oben
     *  verschoben, samt Annotationen in [bmp]. */
    fun render(index: Int, bmp: Bitmap, offX: Int, offY: Int, drawW: Int, drawH: Int) {
        // Each call opens and closes its own page. Negative offsets put the point (offX, offY) at
        // the bitmap origin.
        doc.openPage(index).use { page ->
            page.renderPageBitmap(bmp, -offX, -offY, drawW, drawH, true)
        }
    }

    /**
     * doc is closed before fd, and each close error is swallowed, so fd is closed even if
     * doc.close() fails.
     */
    fun close() {
        try { doc.close() } catch (e: Exception) {}
        try { fd.close() } catch (e: Exception) {}
    }
}
