/*
 * Burns a document's drawable items (pen strokes, highlights, text markings, text boxes, images
 * and shapes) into its PDF with PDFBox, then uploads the result. run flushes pending edits through
 * Store first, then write draws the items via draw and drawStroke, preferring an incremental save
 * that check verifies and falling back to a full save. When the incremental save grew the file,
 * only the appended bytes plus a fingerprint of the old file are sent, and a 409 answer triggers a
 * second upload of the whole PDF. export reuses write on a separate output file and adds text
 * notes as PDF text annotations through addComments.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Color

import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSUpdateInfo
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import com.tom_roush.pdfbox.pdmodel.graphics.blend.BlendMode
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationText
import com.tom_roush.pdfbox.util.Matrix

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONArray
import org.json.JSONObject

object Burn {
    /**
     * Read only by font to open the TTF assets, so it must be assigned before anything with a text
     * box is drawn; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var appCtx: Context
    /**
     * Paths with a burn in progress; run adds the path before writing and removes it in its
     * finally block, so a second run on the same path returns false meanwhile.
     */
    private val busy = HashSet<String>()
    fun isBusy(path: String) = path in busy
    /**
     * Items drawn into the page content: everything without an "ln" key that is flagged neither
     * nt=1 nor sn=1, so text notes with nt=1 go through notesOf instead.
     */
    fun burnable(d: NoteDoc) =
        d.strokes.values.filter { !it.has("ln") && it.optInt("nt") != 1 && it.optInt("sn") != 1 }
    /**
     * Text items flagged nt=1, which export turns into PDF annotations rather than drawn content.
     */
    fun notesOf(d: NoteDoc) =
        d.strokes.values.filter { it.optString("t") == "txt" && it.optInt("nt") == 1 }

    /** Brennt die Striche in die PDF ein (bevorzugt als angehängtes Inkrement,
     *  sonst ganze Datei) und schickt das Ergebnis an den Server. */
    suspend fun run(path: String): Boolean {
        if (path in busy) return false
        val doc = Store.doc(path)
        // erst alles Offene hochschicken; bleibt danach etwas offen, wird nicht eingebrannt
        if (doc.pendAdd.isNotEmpty() || doc.pendDel.isNotEmpty()) {
            // Flush failures are swallowed on purpose; the re-check on the next line alone decides
            // whether to continue.
            try { Store.flush() } catch (_: Exception) {}
        }
        // Anything still pending after the flush stops the burn with false.
        if (doc.pendAdd.isNotEmpty() || doc.pendDel.isNotEmpty()) return false
        val strokes = burnable(doc)
        if (strokes.isEmpty()) return false
        val local = Store.pdfFile(path); if (!local.isFile) return false
        busy.add(path)
        try {
            // The new PDF goes to a sibling ".neu" file so the original stays untouched until the
            // upload has succeeded.
            val neuOut = File(local.path + ".neu")
            val written = withContext(Dispatchers.IO) { write(local, neuOut, strokes) }
            // localSize is taken before the rename below; it is both the offset where appended
            // bytes begin and the baseSize sent to the server.
            val localSize = local.length(); val appended = written.second
            // Grundlage bestimmen + (bei Teilbestand) die neuen Bytes abteilen
            val baseFp = withContext(Dispatchers.IO) { fingerprint(local) }
            // Stroke ids as a JSON array string, for example ["a1","b2"].
            val ids = JSONArray(strokes.map { it.getString("id") }).toString()
            // A tail exists only for an incremental save that grew the file: with a 1 000 000-byte
            // base and a 1 040 000-byte ".neu", the ".tail" file receives the last 40 000 bytes.
            val tail = if (appended && neuOut.length() > localSize) {
                File(local.path + ".tail").also { t ->
                    withContext(Dispatchers.IO) {
                        RandomAccessFile(neuOut, "r").use { raf ->
                            raf.seek(localSize)
                            t.outputStream().use { out ->
                                val buf = ByteArray(65536)
                                // Copies in 64 KiB chunks until read returns -1 at end of file.
                                while (true) { val n = raf.read(buf); if (n < 0) break; out.write(buf, 0, n) }
                            }
                        }
                    }
                }
            } else null
            val r = try { send(path, ids, localSize, tail, baseFp, neuOut, false) }
            catch (e: Api.ApiError) {
                // Only a 409 on a tail upload is retried, then with the whole PDF; any other
                // error, or an error with no tail, propagates to the catch below.
                if (tail == null || e.code != 409) throw e
                send(path, ids, localSize, tail, baseFp, neuOut, true)
            }
            tail?.delete()
            withContext(Dispatchers.IO) {
                // If the rename fails, the new file is copied over the original and the ".neu"
                // file deleted, so the local PDF ends up replaced either way.
                if (!neuOut.renameTo(local)) { neuOut.copyTo(local, true); neuOut.delete() }
            }
            // Records the mtime and size from the server response for the local copy.
            Store.markLocal(path, r.optLong("mtime"), r.optLong("size"))
            r.optJSONObject("notes")?.let { Store.applyServer(doc, it) }
            return true
        } catch (e: Exception) {
            // Temp files are deleted by path because they may not exist yet when the failure
            // happened early.
            File(local.path + ".neu").delete(); File(local.path + ".tail").delete()
            // Plain I/O failures just return false; any other exception, and every Api.ApiError,
            // gets a crash report.
            if (e !is IOException || e is Api.ApiError) Crash.report("Einbrennen fehlgeschlagen ($path)", e)
            return false
        } finally { busy.remove(path) }
    }

    /** multipart: Anhang (tail) bevorzugt; sonst ganze Datei (pdf). */
    private suspend fun send(path: String, ids: String, localSize: Long, tail: File?, baseFp: String, neuOut: File, whole: Boolean): JSONObject {
        // path, ids and baseSize are sent in every mode; the branch below adds either the tail
        // with baseFp or the full PDF.
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("path", path).addFormDataPart("ids", ids)
            .addFormDataPart("baseSize", localSize.toString())
        // Tail mode sends baseFp and the appended bytes as "tail"; with no tail, or on the retry
        // with whole=true, the complete new file goes in the "pdf" part.
        if (tail != null && !whole) mp.addFormDataPart("baseFp", baseFp)
            .addFormDataPart("tail", "anhang.bin", tail.asRequestBody("application/octet-stream".toMediaType()))
        else mp.addFormDataPart("pdf", "mit-notizen.pdf", neuOut.asRequestBody("application/pdf".toMediaType()))
        // run reads mtime, size and the optional notes object from this JSON response.
        return Api.postForm("burn", mp.build())
    }

    /** Export: dasselbe Kernstück wie „einbrennen", nur auf einer Kopie — das
     *  Original bleibt unberührt. Kommentare gehören mit; ohne Strichnotizen
     *  kommt eine reine PDF-Kopie heraus statt gar keine. */
    suspend fun export(path: String, out: File): Boolean = withContext(Dispatchers.IO) {
        // Returns false without creating out when there is no local PDF for the path.
        val local = Store.pdfFile(path); if (!local.isFile) return@withContext false
        val strokes = burnable(Store.doc(path))
        val notes = notesOf(Store.doc(path))
        out.parentFile?.mkdirs()
        try {
            // Without drawable items the output is a byte-for-byte copy, overwriting any existing
            // out.
            if (strokes.isEmpty()) local.copyTo(out, overwrite = true)
            else write(local, out, strokes)         // nimmt `out` als Ausgabedatei
            // Annotations are added afterwards to out itself, rewriting it as a whole file.
            if (notes.isNotEmpty()) addComments(out, notes)
            true
        } catch (t: Throwable) { Crash.report("Teilen: PDF mit Notizen fehlgeschlagen", t); false }
    }

    /** Kommentare als echte PDF-Kommentare einschreiben — gespeichert wird die
     *  ganze Datei neu, was für eine frische Kopie ohne Bedenken geht. */
    fun addComments(f: File, notes: List<JSONObject>) {
        // The document is saved to a ".k" temp file first, because f is still open as the source
        // while saving.
        val tmp = File(f.path + ".k")
        PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
            for (n in notes) {
                // Notes with a page index outside the document are skipped.
                val page = n.optInt("p"); if (page !in 0 until doc.numberOfPages) continue
                val pg = doc.getPage(page)
                // A note needs at least an x and a y; pts[0], pts[1] is its anchor.
                val pts = Ink.pts(n); if (pts.size < 2) continue
                // Dokumentkoordinaten → Anzeigeraum
                val m = displayMatrix(pg)
                // The two corners span a 20-unit square around the anchor, mapped into PDF space;
                // on an unrotated page with crop box 0,0,595,842 and anchor 100,50, a=(100,772),
                // b=(120,792), giving the rectangle 100,772,20,20.
                val a = m.transformPoint(pts[0], pts[1] + 20f)
                val b = m.transformPoint(pts[0] + 20f, pts[1])
                // An unparseable colour string falls back to the same yellow as the default.
                val rgb = try { Color.parseColor(n.optString("c", "#FFD43B")) } catch (_: Exception) { 0xFFFFD43B.toInt() }
                val ann = PDAnnotationText()
                // minOf and abs normalise the corners, which rotated display matrices may swap.
                ann.rectangle = PDRectangle(
                    minOf(a.x, b.x), minOf(a.y, b.y),
                    Math.abs(b.x - a.x), Math.abs(b.y - a.y))
                ann.contents = n.optString("text")
                ann.name = "Comment"
                ann.titlePopup = "PDF-Stift"
                // The annotation prints with the page, and its popup starts closed.
                ann.isPrinted = true; ann.setOpen(false)
                // Android colour channels 0..255 are scaled to the 0..1 range that PDDeviceRGB
                // uses.
                ann.color = PDColor(
                    floatArrayOf(Color.red(rgb) / 255f,
                        Color.green(rgb) / 255f,
                        Color.blue(rgb) / 255f),
                    PDDeviceRGB.INSTANCE)
                // If building the appearance stream fails, the annotation is still added without
                // one.
                try { ann.constructAppearances(doc) } catch (_: Throwable) {}
                // The page's annotation list may be null, so a new list is built and assigned
                // back.
                val list = ArrayList(pg.annotations ?: emptyList())
                list.add(ann); pg.annotations = list
            }
            doc.save(tmp)
        }
        // Same replace pattern as in run: rename, or else copy over and delete the temp file.
        if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
    }

    /** Bevorzugt inkrementell (angehängter Versionsbereich) und nimmt das nur,
     *  wenn der Stempel prüfbar vorhanden ist; sonst ganze Datei.
     *  Wirft, wenn auch das vollständige Speichern scheitert. */
    fun write(base: File, out: File, strokes: List<JSONObject>): Pair<File, Boolean> {
        try {
            PDDocument.load(base, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
                draw(doc, strokes, incremental = true)
                // saveIncremental writes the loaded file's bytes followed by an update section
                // holding only the objects marked in draw.
                out.outputStream().use { doc.saveIncremental(it) }
            }
            // The incremental result is accepted only if it grew and check finds the drawn content
            // in it.
            if (out.length() > base.length() && check(out, strokes)) return out to true
            Crash.report("Angehängtes Speichern nicht geprüft – ganze Datei", null)
        } catch (t: Throwable) {
            Crash.report("Angehängtes Speichern fehlgeschlagen", t)
        }
        // The full save reloads the base file, so nothing from the incremental attempt carries
        // over; an exception here leaves write.
        PDDocument.load(base, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
            draw(doc, strokes, incremental = false)
            doc.save(out)
        }
        return out to false
    }

    /**
     * For every page that received strokes, requires the page to exist, its Contents to be an
     * array as after an appended stream, and the PSn graphics state that draw registers; any
     * exception counts as false.
     */
    private fun check(f: File, strokes: List<JSONObject>): Boolean = try {
        PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly()).use { doc ->
            strokes.map { it.optInt("p") }.toSet().all { p ->
                p < doc.numberOfPages &&
                doc.getPage(p).cosObject.getDictionaryObject(COSName.CONTENTS) is COSArray &&
                (doc.getPage(p).resources?.cosObject?.getDictionaryObject(COSName.EXT_G_STATE)
                    as? COSDictionary)?.containsKey(COSName.getPDFName("PSn")) == true
            }
        }
    } catch (_: Throwable) { false }

    /** Beim inkrementellen Speichern schreibt PDFBox nur Objekte, die als
     *  „needs update" markiert sind */
    private fun mark(o: Any?) { (o as? COSUpdateInfo)?.setNeedToBeUpdated(true) }

    private fun draw(doc: PDDocument, strokes: List<JSONObject>, incremental: Boolean) {
        // One font cache per draw call, so each PDDocument embeds each font variant only once.
        val fonts = HashMap<String, PDFont>()
        // Striche je Seite, nach Ink.rank sortiert
        for ((pageIdx, list) in strokes.groupBy { it.optInt("p") }) {
            // Strokes on pages that don't exist are silently dropped.
            if (pageIdx < 0 || pageIdx >= doc.numberOfPages) continue
            val page = doc.getPage(pageIdx)
            val ordered = list.sortedBy { Ink.rank(it) }
            // APPEND adds a new compressed content stream after the existing ones; the last
            // argument wraps the existing content so its leftover graphics state can't affect what
            // is drawn here.
            PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                cs.saveGraphicsState()
                // From here on, coordinates are document coordinates with the origin at the crop
                // box's top-left and y pointing down.
                cs.transform(displayMatrix(page))
                // Translucent multiply state for "hl" strokes, passed to drawStroke as gsHl.
                val gsm = PDExtendedGraphicsState().apply { // Marker 40 %
                    strokingAlphaConstant = 0.4f; nonStrokingAlphaConstant = 0.4f
                    blendMode = BlendMode.MULTIPLY }
                val gsmS = PDExtendedGraphicsState().apply { // Textmarkierung 85 %
                    strokingAlphaConstant = 0.85f; nonStrokingAlphaConstant = 0.85f
                    blendMode = BlendMode.MULTIPLY }
                // Fully opaque state, set after each translucent item so later items are drawn
                // opaque again.
                val gsO = PDExtendedGraphicsState().apply {
                    strokingAlphaConstant = 1f; nonStrokingAlphaConstant = 1f }
                val gsName = COSName.getPDFName("PSn")
                // PSn names the opaque state in the page resources, which is the marker check
                // looks for.
                page.resources.add(gsO)
                page.resources.put(gsName, gsO)
                for (s in ordered) drawStroke(doc, cs, s, gsm, gsmS, gsO) { bold, family -> font(fonts, doc, bold, family) }
                cs.restoreGraphicsState()
            }
            // Each object that changed or now refers to changed content has to be marked,
            // otherwise saveIncremental leaves it out and readers would not see the new stream,
            // fonts or states.
            if (incremental) {
                mark(page.cosObject)
                mark(page.cosObject.getDictionaryObject(COSName.CONTENTS))
                val res = page.resources.cosObject; mark(res)
                for (n in listOf(COSName.FONT, COSName.EXT_G_STATE, COSName.XOBJECT))
                    mark(res.getDictionaryObject(n))
                // Elternknoten im Seitenbaum ebenfalls markieren
                var anc = page.cosObject.getDictionaryObject(COSName.PARENT) as? COSDictionary
                // The chain of Parent entries is followed up to the page tree root, marking every
                // node.
                while (anc != null) { mark(anc); anc = anc.getDictionaryObject(COSName.PARENT) as? COSDictionary }
            }
        }
        // The catalog is marked as well, once after all pages.
        if (incremental) mark(doc.documentCatalog.cosObject)
    }

    /** DejaVu-Schriften aus den Assets (Sans, Serif, Mono), je Dokument
     *  zwischengespeichert und ohne Subset eingebettet */
    private fun font(fonts: HashMap<String, PDFont>, doc: PDDocument, bold: Boolean, family: String = ""): PDFont {
        // Cache key such as "bserif" for bold serif or "" for regular Sans.
        val k = (if (bold) "b" else "") + family
        return fonts.getOrPut(k) {
            // Any family other than "serif" or "mono" falls back to Sans.
            val name = when (family) { "serif" -> "DejaVuSerif"; "mono" -> "DejaVuSansMono"; else -> "DejaVuSans" }
            appCtx.assets.open(name + (if (bold) "-Bold" else "") + ".ttf")
                .use { PDType0Font.load(doc, it, false) }
        }
    }

    /** Dokumentkoordinaten → Anzeigeraum */
    private fun displayMatrix(page: PDPage): Matrix {
        val box = page.cropBox
        val x0 = box.lowerLeftX; val y0 = box.lowerLeftY
        val x1 = box.upperRightX; val y1 = box.upperRightY
        // Normalises the rotation into 0..359, so -90 becomes 270.
        val rot = ((page.rotation % 360) + 360) % 360
        // Each case flips or swaps axes so document space lines up with the displayed page;
        // unrotated with crop box 0,0,595,842, document point (10,20) becomes (10,822).
        return when (rot) {
            90 -> Matrix(0f, 1f, 1f, 0f, x0, y0)
            180 -> Matrix(-1f, 0f, 0f, 1f, x1, y0)
            270 -> Matrix(0f, -1f, -1f, 0f, x1, y1)
            else -> Matrix(1f, 0f, 0f, -1f, x0, y1)
        }
    }

    private fun rgb(cs: PDPageContentStream, hex: String, stroke: Boolean) {
        // An unparseable hex string gives black; the channels are then scaled to 0..1.
        val c = try { Color.parseColor(hex) } catch (_: Exception) { Color.BLACK }
        val r = Color.red(c) / 255f; val g = Color.green(c) / 255f
        val b = Color.blue(c) / 255f
        if (stroke) cs.setStrokingColor(r, g, b) else cs.setNonStrokingColor(r, g, b)
    }

    /** ein Strich innerhalb des bereits transformierten Inhaltsstroms */
    private fun drawStroke(doc: PDDocument, cs: PDPageContentStream, s: JSONObject,
        gsHl: PDExtendedGraphicsState, gsTx: PDExtendedGraphicsState, gsN: PDExtendedGraphicsState,
        font: (Boolean, String) -> PDFont
    ) {
        // Points come in groups (triples x, y, pressure for pen and hl; quadruples for tx);
        // missing type means pen and missing colour a dark grey.
        val t = s.optString("t", "pen"); val p = Ink.pts(s); val c = s.optString("c", "#1A1A1A")
        // Round caps and joins for all types; tx underlines switch to butt caps temporarily.
        cs.setLineCapStyle(1); cs.setLineJoinStyle(1)
        when (t) {
            "pen" -> { if (p.size < 3) return
                // Both stroke and fill colour are set because a single-point stroke is drawn as a
                // filled dot.
                val w = s.optDouble("w", 1.6).toFloat(); rgb(cs, c, true)
                rgb(cs, c, false)
                // A single point becomes a dot; with w 1.6 and pressure 0.5 the radius is 1.6 ×
                // (0.4 + 0.6) / 2 = 0.8.
                if (p.size <= 3) { val w0 = w * ((if (p[2] > 0) p[2] else 0.5f) * 0.8f + 0.6f) / 2
                    circle(cs, p[0], p[1], w0); cs.fill(); return }
                // -1 means no path has been started yet.
                var prevW = -1f
                var i = 3
                while (i + 1 < p.size) {
                    // Averages the previous point's pressure with the current one's, using 0.5 for
                    // a missing or non-positive value.
                    val sp = ((if (p[i - 1] > 0) p[i - 1] else 0.5f) +
                        (if (i + 2 < p.size && p[i + 2] > 0) p[i + 2] else 0.5f)) / 2
                    // Breite auf Achtelpunkte runden
                    val wSeg = Math.max(0.12f, ((sp * 0.8f + 0.6f) * w * 8).roundToInt() / 8f)
                    // Each segment runs from the midpoint of the two preceding points (the first
                    // point at i=3) to the midpoint of the previous and current point, with the
                    // previous point as control, so consecutive curves meet smoothly at midpoints.
                    val sx = if (i >= 6) (p[i - 6] + p[i - 3]) / 2 else p[i - 3]
                    val sy = if (i >= 6) (p[i - 5] + p[i - 2]) / 2 else p[i - 2]
                    val ex = (p[i - 3] + p[i]) / 2; val ey = (p[i - 2] + p[i + 1]) / 2
                    // A path has one line width, so a width change strokes what exists and starts
                    // a new path; with w 1.6 and pressure 0.5 the width is round(12.8)/8 = 1.625.
                    if (wSeg != prevW) { if (prevW >= 0) cs.stroke(); cs.setLineWidth(wSeg); cs.moveTo(sx, sy); prevW = wSeg }
                    quad(cs, sx, sy, p[i - 3], p[i - 2], ex, ey)
                    i += 3
                }
                // The curves end at a midpoint, so a straight line finishes the path at the last
                // real point.
                if (prevW >= 0) { cs.lineTo(p[p.size - 3], p[p.size - 2]); cs.stroke() }
            }
            "hl" -> { if (p.size < 3) return
                cs.setGraphicsStateParameters(gsHl); rgb(cs, c, true)
                // Highlighter strokes are straight polylines, 13 units wide by default.
                cs.setLineWidth(s.optDouble("w", 13.0).toFloat())
                cs.moveTo(p[0], p[1]); var i = 3
                while (i + 1 < p.size) { cs.lineTo(p[i], p[i + 1]); i += 3 }
                // A single point becomes a tiny line so the round cap shows up as a dot.
                if (p.size == 3) cs.lineTo(p[0] + 0.01f, p[1])
                cs.stroke(); cs.setGraphicsStateParameters(gsN)
            }
            "tx" -> {
                val k = s.optString("k", "hl")
                var i = 0
                // Each group of four values is one rectangle: x, y, width, height; incomplete
                // groups are ignored.
                while (i + 3 < p.size) {
                    val x = p[i]; val y = p[i + 1]; val ww = p[i + 2]; val h = p[i + 3]; i += 4
                    if (k == "ul" || k == "st") {
                        // Underline sits at 94 % of the height, strike-through at 56 %: for y 100
                        // and h 10 that is 109.4 or 105.6.
                        val yy = y + h * (if (k == "ul") 0.94f else 0.56f)
                        // Butt caps keep the line from overhanging the text rectangle; the width
                        // grows with height, 1.2 at minimum.
                        rgb(cs, c, true); cs.setLineCapStyle(0); cs.setLineWidth(Math.max(1.2f, h * 0.085f))
                        cs.moveTo(x, yy); cs.lineTo(x + ww, yy); cs.stroke(); cs.setLineCapStyle(1)
                    } else {
                        cs.setGraphicsStateParameters(gsTx); rgb(cs, c, false)
                        cs.addRect(x, y, ww, h); cs.fill(); cs.setGraphicsStateParameters(gsN)
                    }
                }
            }
            "txt", "img" -> { if (p.size < 2) return
                // Box width and height default to 0, which turns centring and right alignment into
                // offsets from the left edge.
                val wN = s.optDouble("bw", 0.0).toFloat(); val hN = s.optDouble("bh", 0.0).toFloat()
                cs.saveGraphicsState()
                // Drehung um die Blockmitte
                val rotDeg = s.optDouble("r", 0.0).toFloat()
                // Rotations under 0.01 degrees are skipped; otherwise the three transforms rotate
                // about the block centre.
                if (Math.abs(rotDeg) > 0.01f) {
                    val cx2 = p[0] + wN / 2; val cy2 = p[1] + hN / 2
                    cs.transform(Matrix.getTranslateInstance(cx2, cy2))
                    cs.transform(Matrix.getRotateInstance(Math.toRadians(rotDeg.toDouble()), 0f, 0f))
                    cs.transform(Matrix.getTranslateInstance(-cx2, -cy2))
                }
                if (t == "img") {
                    // Bild über Images laden; fehlt es, wird nichts gezeichnet
                    val bytes = try {
                        val src = s.optString("src")
                        val f = Images.file(src)
                        if (f.isFile) f.readBytes() else null
                    } catch (_: Exception) { null }
                    if (bytes != null) {
                        val pdImg = PDImageXObject
                            .createFromByteArray(doc, bytes, s.optString("src"))
                        // Maps the unit image square onto the box with a negative height, which
                        // undoes the flipped y axis; a 100×50 box at (10,20) spans x 10..110, y
                        // 20..70 upright.
                        cs.transform(Matrix(wN, 0f, 0f, -hN, p[0], p[1] + hN))
                        cs.drawImage(pdImg, 0f, 0f, 1f, 1f)
                    }
                } else {
                // Padding is 30 % of the font size: 4.2 for the default 14.
                val fs = s.optDouble("fs", 14.0).toFloat(); val pad = fs * 0.3f
                // Kastenhintergrund, Rahmen
                val bg = s.optString("bg").takeIf { it.startsWith("#") }
                // The background is drawn only for a value starting with "#".
                if (bg != null) { rgb(cs, bg, false); cs.addRect(p[0] - pad, p[1] - pad, wN + 2 * pad, hN + 2 * pad); cs.fill() }
                val bo = s.optString("bo"); if (bo.startsWith("#")) {
                    rgb(cs, bo, true); cs.setLineWidth(Math.max(1f, fs * 0.07f))
                    cs.addRect(p[0] - pad, p[1] - pad, wN + 2 * pad, hN + 2 * pad); cs.stroke() }
                val bFlag = s.optInt("b") == 1
                val ff = s.optString("ff")     // 'serif'|'mono'|''(Leerstring = Sans)
                val f = font(bFlag, ff)
                val align = s.optString("al")
                rgb(cs, c, false)
                val lines = s.optString("text").split("\n")
                lines.forEachIndexed { ln, raw ->
                    val line = raw.filter { c2 -> try { f.encode(c2.toString()); true } catch (_: Exception) { false } }
                    // A line that ends up empty draws nothing, but its index still advances the
                    // following baselines.
                    if (line.isEmpty()) return@forEachIndexed
                    cs.beginText(); cs.setFont(f, fs)
                    var w = 0f
                    // Glyph widths are in thousandths of the font size; a failure leaves 0, which
                    // aligns like left.
                    try { w = f.getStringWidth(line) / 1000f * fs } catch (_: Exception) {}
                    // Negative offsets are clamped to 0 below; the baseline lies at p[1] + 0.8·fs
                    // + 1.25·fs per line, so with fs 14 the third line is 46.2 below p[1], and d =
                    // -1 in the text matrix keeps glyphs upright under the flipped axis.
                    val dx = when (align) { "c" -> (wN - w) / 2; "r" -> wN - w; else -> 0f }
                    // kursiv: Scherung 0.21 in der Textmatrix
                    cs.setTextMatrix(Matrix(1f, 0f, if (s.optInt("i") == 1) 0.21f else 0f, -1f,
                        p[0] + Math.max(0f, dx), p[1] + fs * 0.8f + ln * fs * 1.25f))
                    cs.showText(line); cs.endText()
                } }
                cs.restoreGraphicsState()
            }
            "sh" -> { if (p.size < 4) return
                val sw = s.optDouble("w", 1.5).toFloat(); rgb(cs, c, true)
                // Line width at least 0.3; each polyline returned by Ink.shapeLines is stroked on
                // its own.
                cs.setLineWidth(Math.max(0.3f, sw))
                for (l in Ink.shapeLines(s.optString("k", "line"), p, sw)) {
                    l.forEachIndexed { ix, q -> if (ix == 0) cs.moveTo(q[0], q[1]) else cs.lineTo(q[0], q[1]) }
                    cs.stroke()
                }
            }
        }
    }

    /**
     * Draws a quadratic Bézier as a cubic by placing both cubic control points two thirds of the
     * way from each end toward the quadratic control point.
     */
    private fun quad(cs: PDPageContentStream, x0: Float, y0: Float, cx: Float, cy: Float, x1: Float, y1: Float) =
        cs.curveTo(x0 + (cx - x0) * (2f / 3), y0 + (cy - y0) * (2f / 3), (cx - x1) * (2f / 3) + x1, (cy - y1) * (2f / 3) + y1, x1, y1)

    private fun circle(cs: PDPageContentStream, x: Float, y: Float, r: Float) {
        // 0.5523·r is the usual control distance for approximating a quarter circle with one cubic
        // curve; four curves go round from the rightmost point.
        val k = r * 0.5523f
        cs.moveTo(x + r, y); cs.curveTo(x + r, y + k, x + k, y + r, x, y + r)
        cs.curveTo(x - k, y + r, x - r, y + k, x - r, y); cs.curveTo(x - r, y - k, x - k, y - r, x, y - r)
        cs.curveTo(x + k, y - r, x + r, y - k, x + r, y)
    }

    /** SHA-256 über Anfang (≤64 KiB) und Ende (≤1 MiB) der Datei, als Hex */
    fun fingerprint(f: File): String {
        val len = f.length()
        val md = MessageDigest.getInstance("SHA-256")
        RandomAccessFile(f, "r").use { raf ->
            val head = ByteArray(kotlin.math.min(65536L, len).toInt()); raf.readFully(head); md.update(head)
            val tailStart = Math.max(0L, len - 1048576L)
            raf.seek(tailStart)
            val tail = ByteArray((len - tailStart).toInt()); raf.readFully(tail); md.update(tail)
        }
        // Lower-case hex, two characters per digest byte, 64 characters in total.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
