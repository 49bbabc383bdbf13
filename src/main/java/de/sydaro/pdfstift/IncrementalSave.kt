package de.sydaro.pdfstift

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.io.FileOutputStream

suspend fun incrementalSave(base: File, work: (PDDocument) -> Boolean, tail: File): Boolean =
    PDDocument.load(base, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
        var ok = false
        if (work(doc)) {
            FileOutputStream(tail).use { doc.saveIncremental(it) }
            // Prüfung nur, wenn die Tail-Datei größer als die Basis ist.
            ok = tail.length() > base.length() && PageOps.verify(tail, doc.numberOfPages)
        }
        // On any failure tail is rewritten as a full save, replacing the incremental bytes.
        if (!ok) doc.save(tail)
        ok
    }
