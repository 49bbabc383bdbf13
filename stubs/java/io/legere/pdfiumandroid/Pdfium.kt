// Stand-in for io.legere:pdfiumandroid (PdfiumCore, PdfDocument, PdfPage), which the registry does
// not serve. Only the members PdfSource calls; pages are drawn by pdfbox-android's PDFRenderer.
package io.legere.pdfiumandroid

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.AnnotationFilter
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.Closeable
import java.io.FileInputStream

class PdfiumCore(ctx: Context? = null) {
    init { if (ctx != null && !PDFBoxResourceLoader.isReady()) PDFBoxResourceLoader.init(ctx.applicationContext ?: ctx) }

    /** Reads the document from [fd]; the descriptor stays the caller's. */
    fun newDocument(fd: ParcelFileDescriptor): PdfDocument =
        PdfDocument(PDDocument.load(FileInputStream(fd.fileDescriptor), MemoryUsageSetting.setupTempFileOnly()))
}

class PdfDocument internal constructor(internal val doc: PDDocument) : Closeable {
    internal val renderer = PDFRenderer(doc)
    val pageCount: Int get() = doc.numberOfPages
    fun openPage(index: Int): PdfPage = PdfPage(this, index)
    override fun close() = synchronized(this) { doc.close() }
}

class PdfPage internal constructor(private val d: PdfDocument, private val index: Int) : Closeable {
    private val page = d.doc.getPage(index)
    private val turned = ((page.rotation % 360) + 360) % 360 in listOf(90, 270)
    /** Size of the shown (rotated) crop box in points. */
    val pageWidthPoint: Float get() = if (turned) page.cropBox.height else page.cropBox.width
    val pageHeightPoint: Float get() = if (turned) page.cropBox.width else page.cropBox.height

    /** Draws the page scaled to drawSizeX×drawSizeY with its top left corner at (startX, startY). */
    fun renderPageBitmap(bitmap: Bitmap, startX: Int, startY: Int, drawSizeX: Int, drawSizeY: Int, renderAnnot: Boolean = false) {
        val c = Canvas(bitmap)
        c.translate(startX.toFloat(), startY.toFloat())
        synchronized(d) {
            d.renderer.annotationsFilter = if (renderAnnot) AnnotationFilter { true } else AnnotationFilter { false }
            // PDFRenderer fills the page with the paint's colour before drawing on it.
            d.renderer.renderPageToGraphics(index, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }, c,
                drawSizeX / pageWidthPoint, drawSizeY / pageHeightPoint)
        }
    }

    override fun close() {}
}
