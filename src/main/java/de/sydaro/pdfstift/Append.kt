package de.sydaro.pdfstift

import android.app.Activity
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument

/** Hängt alle Seiten von f hinten an die PDF unter path an. */
suspend fun append(a: Activity, f: LibFile, path: String, reload: () -> Unit) {
    // If the source can't be made local, nothing happens and no progress opens.
    if (!Tools.ensureLocal(a, f)) return
    val pr = Ui.Progress(a, "Wird angehängt …")
    // The source stays open until the edit is saved, because imported pages still read from it.
    var src: PDDocument? = null
    val err = PageOps.custom(path, "Anhängen") { doc ->
        src = PDDocument.load(Store.pdfFile(f.path), MemoryUsageSetting.setupTempFileOnly())
        for (p in src!!.pages) doc.importPage(p)
        false
    }
    src?.close()
    pr.close()
    if (err != null) Ui.alert(a, "Nicht angehängt", err)
    else { Ui.toast(a, "„${f.name.removeSuffix(".pdf")}“ wurde hinten angehängt."); reload() }
}
