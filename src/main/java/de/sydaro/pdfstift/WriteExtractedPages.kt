/*
 * Copies the listed zero-based pages, in list order with repeats kept, from the temp-file-buffered
 * source into a new PDF saved to file.
 */
package de.sydaro.pdfstift

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument

import java.io.File

fun writeExtractedPages(path: String, pages: List<Int>, file: File) {
    PDDocument.load(Store.pdfFile(path), MemoryUsageSetting.setupTempFileOnly()).use { src ->
        PDDocument().use { out ->
            for (i in pages) out.importPage(src.getPage(i))
            out.save(file)
        }
    }
}
