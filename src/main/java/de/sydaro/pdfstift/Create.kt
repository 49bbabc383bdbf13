/*
 * Builds one PDF from files picked on the device or from documents chosen in the library, asks for
 * its name, uploads it and opens it. fromDevice and merge each turn their inputs into a list of
 * Part (a name plus a single-PDF file in the cache folder "erstellen") and hand that list to
 * finish. finish merges the parts into the cache file neu.pdf on the IO dispatcher, uploads it and
 * keeps a local copy. prepare converts each picked file by its type: PDFs are moved, images become
 * one-page PDFs through imageToPdf, and office formats go through Api.convert. Both prepare and
 * merge delete and recreate "erstellen" when they start, so a new run removes the parts of an
 * earlier run that has not finished.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// PDF aus Dateien: PDFs, Fotos – und, über den Server, Word/Excel/PowerPoint.
object Create {

    // Werden bei der Dateiauswahl angeboten.
    val TYPES = arrayOf(
        "application/pdf",
        "image/*",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.text",
        "application/vnd.oasis.opendocument.spreadsheet",
        "application/vnd.oasis.opendocument.presentation",
        "application/rtf"
    )

    /**
     * Lowercase extensions that prepare sends to Api.convert. Only the file name's extension is
     * checked here, so an office file whose name lacks one of these endings is rejected as
     * unsupported.
     */
    private val OFFICE = setOf(
        "doc", "docx", "odt", "rtf",
        "ppt", "pptx", "pps", "ppsx", "odp",
        "xls", "xlsx", "ods"
    )

    // ─── Einstieg: Dateien vom Gerät ──────────────────────────────

    fun fromDevice(h: FileHost) {
        // An empty selection ends silently. So does an empty parts list, which happens when no
        // output file was produced. A null result means prepare has already shown an alert.
        h.pickFiles(TYPES) { uris ->
            if (uris.isEmpty()) return@pickFiles
            Store.scope.launch {
                val parts = prepare(h.act, uris) ?: return@launch
                if (parts.isEmpty()) return@launch
                // One part takes its file name without the last extension, e.g. "Brief.docx" gives
                // "Brief". Several parts get "Neue PDF " plus today's date as dd.MM.yyyy.
                val defName = if (parts.size == 1) parts[0].name.substringBeforeLast('.')
                    else "Neue PDF " + SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date())
                finish(h, parts, defName)
            }
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME. Any exception from the query is swallowed by
     * runCatching, then the last URI path segment after its final '/' is used, and "Datei" if
     * there is none.
     */
    private fun nameOf(a: Activity, u: Uri): String {
        var n: String? = null
        runCatching {
            a.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) n = c.getString(0) }
        }
        return n ?: u.lastPathSegment?.substringAfterLast('/') ?: "Datei"
    }

    // Baut aus allen gewählten Dateien Einzel-PDFs im Cache:
    // PDF bleibt PDF, Foto wird Seite, Office wird über den Server umgewandelt.
    // null = abgebrochen, sonst die Teile in der gewählten Reihenfolge.
    suspend fun prepare(a: Activity, uris: List<Uri>): List<Part>? {
        // Starting from an empty folder drops leftovers from earlier runs.
        val base = File(a.cacheDir, "erstellen").apply { deleteRecursively(); mkdirs() }
        val prog = Ui.Progress(a, "Dateien werden vorbereitet …")
        val parts = ArrayList<Part>()
        try {
            for ((i, u) in uris.withIndex()) {
                val name = nameOf(a, u)
                // The label is a view, so the update is posted to the UI thread.
                a.runOnUiThread { prog.label.text = "$name (${i + 1} von ${uris.size})" }
                // A name without a dot yields an empty extension, so it can still match by MIME
                // type below.
                val ext = name.substringAfterLast('.', "").lowercase()
                val mime = a.contentResolver.getType(u) ?: ""
                // The loop index in the file names keeps two picked files with the same name apart
                // and preserves the pick order.
                val src = File(base, "q$i.$ext")
                withContext(Dispatchers.IO) {
                    a.contentResolver.openInputStream(u)?.use { ins -> src.outputStream().use { ins.copyTo(it) } }
                }
                val out = File(base, "p$i.pdf")

                // Either the extension or the MIME type suffices. PDF is tested first, then
                // images, and office formats only by extension.
                if (ext == "pdf" || mime == "application/pdf") {
                    // The result of renameTo is not checked; if the move fails, out does not exist
                    // and the part is dropped at the isFile check below.
                    src.renameTo(out)
                } else if (mime.startsWith("image/") || ext in setOf("jpg", "jpeg", "png", "heic", "webp", "gif", "bmp")) {
                    withContext(Dispatchers.IO) { imageToPdf(src, out) }
                } else if (ext in OFFICE) {
                    try {
                        Api.convert(src, name, out)
                    } catch (e: Exception) {
                        prog.close()
                        // An ApiError's own message is shown as is; any other exception is
                        // reported as a missing internet connection.
                        val why = if (e is Api.ApiError) e.message
                            else "Word, Excel und PowerPoint werden auf dem Server umgewandelt – dafür braucht es Internet."
                        Ui.alert(a, "„$name“ nicht umgewandelt", why ?: "")
                        // Parts built so far stay in the cache folder until the next run clears
                        // it.
                        return null
                    }
                } else {
                    prog.close()
                    Ui.alert(a, "Nicht unterstützt",
                        "„$name“: Nur PDF, Fotos/Bilder sowie Word, Excel und PowerPoint.")
                    return null
                }
                src.delete()
                // A missing output (e.g. the input stream could not be opened) drops the file
                // without notice, so parts can be shorter than uris.
                if (out.isFile) parts.add(Part(name, out))
            }
        } finally { prog.close() }
        return parts
    }

    // Ein Foto wird zur Seite: 595 pt breit (A4-Breite), Höhe im Seitenverhältnis;
    // große Bilder werden vorher verkleinert und nach EXIF gedreht.
    fun imageToPdf(src: File, out: File) {
        val maxPx = 3000
        // A bounds-only decode reads the pixel size without allocating the bitmap.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, opts)
        var sample = 1
        // Doubles the sample factor until the longer side fits 3000 px. For 8000×6000: 8000 and
        // then 4000 are too large, 2000 fits, so sample = 4. If the bounds decode fails, the size
        // is -1, the loop never runs, and the full decode below fails instead.
        while (maxOf(opts.outWidth, opts.outHeight) / sample > maxPx) sample *= 2
        var bmp = BitmapFactory.decodeFile(src.path,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Bild nicht lesbar")
        // An unreadable EXIF block counts as no rotation.
        val rot = runCatching {
            ExifInterface(src.path).rotationDegrees
        }.getOrDefault(0)
        if (rot != 0) {
            val m = Matrix().apply { postRotate(rot.toFloat()) }
            // For 90° or 270°, the rotated copy swaps width and height, so the page size below
            // follows the upright picture.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        PDDocument().use { doc ->
            val w = 595f
            // Height keeps the aspect ratio: a 1500×2000 bitmap gives 2000 × 595 / 1500 ≈ 793.3
            // pt.
            val h = bmp.height * w / bmp.width
            val page = PDPage(PDRectangle(w, h))
            doc.addPage(page)
            // Every image is re-encoded as JPEG at quality 0.88, whatever its source format.
            val img = JPEGFactory.createFromImage(doc, bmp, 0.88f)
            // Drawn from the origin at full page size, so the image fills the page with no margin.
            PDPageContentStream(doc, page).use { it.drawImage(img, 0f, 0f, w, h) }
            doc.save(out)
        }
        bmp.recycle()
    }

    // Alle Teile der Reihe nach in eine Datei.
    private fun mergeParts(parts: List<Part>, out: File): Boolean = try {
        // Temp-file-only buffering keeps large inputs out of the heap. All sources stay open until
        // save, because imported pages still read from them; those loaded are closed also when a
        // later one fails to load.
        val docs = ArrayList<PDDocument>()
        try {
            parts.forEach { docs.add(PDDocument.load(it.file, MemoryUsageSetting.setupTempFileOnly())) }
            PDDocument().use { merged ->
                docs.forEach { d -> for (pg in d.pages) merged.importPage(pg) }
                merged.save(out)
            }
        } finally { docs.forEach { it.close() } }
        true
    } catch (e: Throwable) {
        Crash.report("PDF erstellen/zusammenfügen", e)
        false
    }

    // ─── Name, dann zusammenfügen, hochladen, öffnen ──────────────

    fun finish(h: FileHost, parts: List<Part>, defName: String) {
        val a = h.act
        // The default name is preselected, so typing replaces it.
        val edit = EditText(a).apply { setText(defName); setSingleLine(true); selectAll() }
        val box = LinearLayout(a).apply {
            val p = Ui.dp(a, 20f); setPadding(p, Ui.dp(a, 8f), p, 0)
            addView(edit, Ui.lp())
        }
        AlertDialog.Builder(a).setTitle("Name der neuen PDF").setView(box)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Erstellen") { _, _ ->
                val base = edit.text.toString().trim().ifBlank { defName }.replace('/', '-')
                val name = "$base.pdf"
                val prog = Ui.Progress(a, "PDF wird erstellt …")
                Store.scope.launch {
                    // A fixed cache name, overwritten by every run.
                    val file = File(a.cacheDir, "neu.pdf")
                    val ok = withContext(Dispatchers.IO) { mergeParts(parts, file) }
                    if (!ok) {
                        prog.close()
                        Ui.alert(a, "Nicht erstellt", "Eine der Dateien ließ sich nicht lesen (beschädigt oder mit Passwort geschützt?).")
                        return@launch
                    }
                    try {
                        val res = Api.upload(h.folder, name, file)
                        // The first entry of "saved" is the stored path. If it is missing or
                        // empty, the upload counts as refused, and the first "errors" entry or a
                        // generic text is shown.
                        val p = res.optJSONArray("saved")?.optString(0)
                        prog.close()
                        if (p.isNullOrEmpty()) {
                            Ui.alert(a, "Nicht gespeichert",
                                res.optJSONArray("errors")?.optString(0) ?: "Der Server hat die Datei nicht angenommen.")
                        } else {
                            withContext(Dispatchers.IO) {
                                // The merged file is copied to the local path for the server path
                                // and recorded by markLocal with the time in seconds and its byte
                                // length.
                                val dest = Store.pdfFile(p)
                                dest.parentFile?.mkdirs()
                                file.copyTo(dest, overwrite = true)
                            }
                            Store.markLocal(p, System.currentTimeMillis() / 1000, file.length())
                            // Part files are deleted only on this success path; on every failure
                            // they stay in the cache.
                            parts.forEach { it.file.delete() }
                            Ui.toast(a, "„${name.removeSuffix(".pdf")}“ liegt jetzt in der Bibliothek.")
                            h.openPath(p)
                        }
                    } catch (e: Exception) {
                        // Any exception from the upload or from the local copy step ends here, and
                        // the merged file is offered for sharing instead.
                        prog.close()
                        // Kein Server – trotzdem nicht verloren: teilen oder speichern.
                        val out = File(a.cacheDir, "share").apply { mkdirs() }
                        // A copy under the chosen name, so the shared file carries that name
                        // rather than neu.pdf.
                        val staged = File(out, name)
                        file.copyTo(staged, overwrite = true)
                        Ui.alert(a, "Nicht hochgeladen",
                            "Ohne Verbindung kann die PDF nicht in die Bibliothek. Du kannst sie aber weitergeben oder speichern.",
                            "Weitergeben", "Schließen") {
                            Acro.shareFile(a, staged, "application/pdf", "PDF weitergeben")
                        }
                    }
                }
            }
            .show()
    }

    // ─── Mehrere PDFs zusammenfügen ──────────────────────────────

    // Wählt Dokumente aus der Bibliothek und fügt sie Seite an Seite zusammen.
    fun merge(h: FileHost, first: String? = (h as? ToolHost)?.docPath) {
        val a = h.act
        // The list comes from the cached library, sorted case-insensitively, and is empty when
        // there is no cache.
        val index = (Store.cachedLibrary()?.let { Store.files(it) } ?: emptyList())
            .sortedBy { it.name.lowercase() }
        val order = ArrayList<LibFile>()
        // The preselected document is added only if its path appears in the index.
        first?.let { p -> index.firstOrNull { it.path == p }?.let { order.add(it) } }

        val list = ListView(a).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        val hint = Ui.text(a, "", 13f, Ui.MUTED)
        list.adapter = ArrayAdapter(a, android.R.layout.simple_list_item_multiple_choice,
            index.map { f -> "${f.name.removeSuffix(".pdf")}  ·  ${f.folder.ifEmpty { "Bibliothek" }}" })
        index.forEachIndexed { i, f -> if (order.any { it.path == f.path }) list.setItemChecked(i, true) }

        fun upd() {
            hint.text = if (order.isEmpty()) "Antippen in der Reihenfolge, in der die PDFs hintereinander kommen sollen."
                else order.mapIndexed { i, f -> "${i + 1}. ${f.name.removeSuffix(".pdf")}" }.joinToString("\n")
        }
        // order keeps the tap sequence, not list position. Checking appends once, and unchecking
        // removes by path. Tapping C, A, B gives C, A, B.
        list.setOnItemClickListener { _, _, pos, _ ->
            val f = index[pos]
            if (list.isItemChecked(pos)) { if (order.none { o -> o.path == f.path }) order.add(f) }
            else order.removeAll { o -> o.path == f.path }
            upd()
        }
        upd()

        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            val p = Ui.dp(a, 16f); setPadding(p, 0, p, 0)
            addView(hint)
            addView(list, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(a, 380f)))
        }
        AlertDialog.Builder(a).setTitle("Zusammenfügen").setView(box)
            .setNegativeButton("Abbrechen", null)
            .setNeutralButton("Vom Tablet …") { _, _ -> fromDevice(h) }
            .setPositiveButton("Weiter") { _, _ ->
                if (order.size < 2) { Ui.toast(a, "Bitte mindestens zwei PDFs wählen."); return@setPositiveButton }
                Store.scope.launch {
                    // Clears the same folder prepare uses, before the parts are written.
                    val base = File(a.cacheDir, "erstellen").apply { deleteRecursively(); mkdirs() }
                    val parts = ArrayList<Part>()
                    for ((i, f) in order.withIndex()) {
                        // When ensureLocal returns false, this method stops without a message of
                        // its own.
                        if (!Tools.ensureLocal(a, f)) return@launch
                        // Fehler beim Abgleich der Notizen werden übergangen.
                        try { Store.pullNotes(f.path) } catch (e: Exception) { }
                        val out = File(base, "z$i.pdf")
                        // Burn.export writes the document at f.path into out; false ends the whole
                        // merge with an alert.
                        if (!Burn.export(f.path, out)) {
                            Ui.alert(a, "Nicht möglich", "„${f.name}“ ließ sich nicht lesen.")
                            return@launch
                        }
                        parts.add(Part(f.name, out))
                    }
                    // The default name is derived from the first document in the chosen order.
                    finish(h, parts, order.first().name.removeSuffix(".pdf") + " (zusammengefügt)")
                }
            }
            .show()
    }

    /**
     * A display name, used for default names and messages, and its single-PDF file in the cache,
     * which finish deletes after a successful upload.
     */
    class Part(val name: String, val file: File)
}
