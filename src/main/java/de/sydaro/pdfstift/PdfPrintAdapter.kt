/*
 * Hands an existing PDF file unchanged to the Android print framework. onLayout describes a single
 * document named after name. onWrite then copies the file's bytes into the descriptor the print
 * system supplies.
 */
package de.sydaro.pdfstift

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileInputStream

/** Übergibt eine fertige PDF-Datei unverändert an den Druckdienst. */
class PdfPrintAdapter(private val name: String, private val file: File) : PrintDocumentAdapter() {
    override fun onLayout(
        oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?,
        cancellationSignal: CancellationSignal?, callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        // If layout was cancelled, only the cancellation is reported.
        if (cancellationSignal?.isCanceled == true) { callback.onLayoutCancelled(); return }
        // The true flag reports the layout as changed. No page count is set, so it stays unknown.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder("$name.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)
    }

    override fun onWrite(
        pages: Array<out PageRange>?, dest: ParcelFileDescriptor,
        cs: CancellationSignal?, cb: WriteResultCallback
    ) {
        try {
            // The requested ranges and cs are not consulted. The whole file is copied, and use
            // closes both streams, which also closes dest.
            FileInputStream(file).use { inp ->
                ParcelFileDescriptor.AutoCloseOutputStream(dest).use { out -> inp.copyTo(out) }
            }
            cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any exception, such as a missing file, is passed on with its message, which can be
            // null.
            cb.onWriteFailed(e.message)
        }
    }
}
