package de.sydaro.pdfstift

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import java.io.FileOutputStream

suspend fun incrementalSave(base: File, work: (PDDocument) -> Boolean, out: File): Boolean =
    PDDocument.load(base, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
        var ok = false
        if (work(doc)) {
            FileOutputStream(out).use { doc.saveIncremental(it) }
            // Prüfung nur, wenn die Ausgabedatei größer als die Basis ist.
            ok = out.length() > base.length() && PageOps.verify(out, doc.numberOfPages)
        }
        // On any failure out is rewritten as a full save, replacing the incremental bytes.
        if (!ok) doc.save(out)
        ok
    }
