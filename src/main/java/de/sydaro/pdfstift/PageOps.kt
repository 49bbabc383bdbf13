package de.sydaro.pdfstift

import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument

import java.io.DataInputStream
import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Änderungen an einer PDF: Stand vorher merken (Rückgängig), ändern, angehängt oder ganz speichern,
 * prüfen, hochladen (nur den Anhang oder die ganze Datei, Aktion „pageop") und die lokale Kopie
 * ersetzen. Ohne Netz bleibt die Änderung auf dem Tablet und wird mit flushDirty nachgereicht.
 */
object PageOps {
    /** move: Seite a an Stelle b · rotate: Seite a um b Grad im Uhrzeigersinn ·
     *  delete / extract: Seiten a bis b (nullbasiert). */
    class Op(val kind: String, val a: Int, val b: Int = a)

    /** Ergebnis von [edit]: Seitenzahl danach, Zuordnung alt → neu (-1 = gelöscht) und
     *  Drehungen je neuer Seite ({"deg", "w", "h"}, Maße wie nach dem Drehen angezeigt). */
    class Res(val pages: Int, val map: List<Int>?, val rot: JSONObject?)

    /** Stand vor der letzten Änderung einer PDF. */
    class Undo(val path: String, val label: String, val prev: File, val map: List<Int>?, val rot: JSONObject?)

    private class Fail(msg: String) : IOException(msg)

    private val lock = Mutex()
    private val undos = HashMap<String, Undo>()
    private const val DIRTY = "pageopsDirty"

    private fun undoDir() = File(Store.dir(), "undo").apply { mkdirs() }

    // ---- Änderungen ----

    /** Ändert die PDF unter [path] mit [work] (true = geänderte Objekte markiert, angehängt
     *  speichern versuchen). Ergebnis: null, wenn gespeichert, sonst die Meldung. */
    suspend fun custom(path: String, label: String, contentOnly: Boolean = true, map: List<Int>? = null,
                       work: (PDDocument) -> Boolean): String? = change(path, label) { base, out ->
        var n = 0
        // Ohne contentOnly ändert sich der Seitenbaum: dann immer ganz speichern.
        incrementalSave(base, { d -> val marked = work(d); n = d.numberOfPages; marked && contentOnly }, out)
        Res(n, map, null)
    }

    /** Seitenoperation des Anzeigers; [sizes] liefert die angezeigte Größe einer Seite. */
    suspend fun page(path: String, op: Op, sizes: (Int) -> Pair<Float, Float>): String? {
        if (op.kind == "extract") return extract(path, op)
        val label = when (op.kind) { "move" -> "Verschieben"; "rotate" -> "Drehen"; else -> "Löschen" }
        return change(path, label) { base, out -> runEdit(base, out, op, sizes) }
    }

    /** Führt [op] auf [base] aus und schreibt das Ergebnis nach [out]. */
    suspend fun edit(base: File, out: File, op: Op, sizes: (Int) -> Pair<Float, Float>): Res {
        if (op.kind == "extract") return PDDocument.load(base, MemoryUsageSetting.setupTempFileOnly()).use { src ->
            val last = op.b.coerceIn(op.a, src.numberOfPages - 1)
            if (op.a !in 0 until src.numberOfPages) throw Fail("Diese Seite gibt es nicht.")
            PDDocument().use { d -> for (i in op.a..last) d.importPage(src.getPage(i)); d.save(out) }
            Res(last - op.a + 1, null, null)
        }
        var n = 0
        var map: List<Int>? = null
        var rot: JSONObject? = null
        incrementalSave(base, { d ->
            val count = d.numberOfPages
            if (op.a !in 0 until count) throw Fail("Diese Seite gibt es nicht.")
            when (op.kind) {
                "move" -> {
                    val to = op.b.coerceIn(0, count - 1)
                    val order = (0 until count).toMutableList().apply { add(to, removeAt(op.a)) }
                    map = List(count) { order.indexOf(it) }
                    val p = d.getPage(op.a)
                    d.removePage(p)
                    if (to >= count - 1) d.addPage(p) else d.pages.insertBefore(p, d.getPage(to))
                }
                "rotate" -> {
                    val deg = ((op.b % 360) + 360) % 360
                    val pg = d.getPage(op.a)
                    val (w, h) = sizes(op.a).let { (w0, h0) -> if (deg % 180 != 0) h0 to w0 else w0 to h0 }
                    pg.rotation = (pg.rotation + deg) % 360
                    rot = JSONObject().put(op.a.toString(),
                        JSONObject().put("deg", deg).put("w", w.toDouble()).put("h", h.toDouble()))
                    Pdfx.markPage(d, pg)
                }
                "delete" -> {
                    val last = op.b.coerceIn(op.a, count - 1)
                    val gone = last - op.a + 1
                    if (gone >= count) throw Fail("Alle Seiten löschen geht nicht – lösche lieber die Datei.")
                    map = List(count) { if (it < op.a) it else if (it <= last) -1 else it - gone }
                    for (i in last downTo op.a) d.removePage(i)
                }
                else -> throw Fail("Unbekannte Seitenoperation: ${op.kind}")
            }
            n = d.numberOfPages
            // Nur das Drehen ändert allein die Seite selbst: angehängt speichern.
            op.kind == "rotate"
        }, out)
        return Res(n, map, rot)
    }

    /** Seiten als neue PDF im selben Ordner. */
    private suspend fun extract(path: String, op: Op): String? {
        val out = File(Store.pdfFile(path).path + ".auszug")
        return try {
            val r = withContext(Dispatchers.IO) { runEdit(Store.pdfFile(path), out, op) { 0f to 0f } }
            val folder = path.substringBeforeLast('/', "")
            val pages = if (r.pages == 1) "S. ${op.a + 1}" else "S. ${op.a + 1}-${op.a + r.pages}"
            Api.upload(folder, path.substringAfterLast('/').removeSuffix(".pdf") + " ($pages).pdf", out)
            null
        } catch (e: Exception) {
            if (e !is IOException) Crash.report("Seiten herausziehen ($path)", e)
            if (e is IOException) e.message ?: "Internet nötig." else "Die Seiten konnten nicht herausgezogen werden."
        } finally { out.delete() }
    }

    /** Stand vor der letzten Änderung, oder null. */
    fun undoOf(path: String): Undo? = undos[path]

    /** Stellt den Stand vor der letzten Änderung wieder her (auch auf dem Server). */
    suspend fun undo(path: String): String? {
        val u = undos[path] ?: return "Es gibt nichts rückgängig zu machen."
        val err = change(path, "Rückgängig", undoable = false) { _, out ->
            restorePrev(u, out)
            val inv = u.map?.let { m -> MutableList(m.count { it >= 0 }) { -1 }.also { inv -> m.forEachIndexed { i, j -> if (j in inv.indices) inv[j] = i } } }
            Res(pageCount(u.prev), inv, unturn(u.rot, inv))
        }
        if (err == null) dropUndo(path)
        return err
    }

    fun dropUndo(path: String) { undos.remove(path)?.prev?.delete() }

    /** Drehungen umkehren: Schlüssel auf die alte Seite, Gegenrichtung, Maße wie vor dem Drehen. */
    private fun unturn(rot: JSONObject?, inv: List<Int>?): JSONObject? {
        if (rot == null) return null
        val o = JSONObject()
        for (k in rot.keys()) {
            val e = rot.getJSONObject(k); val j = k.toInt()
            val i = inv?.getOrNull(j) ?: j
            if (i < 0) continue
            val deg = e.optInt("deg"); val swap = deg % 180 != 0
            o.put(i.toString(), JSONObject().put("deg", (360 - deg) % 360)
                .put("w", e.get(if (swap) "h" else "w")).put("h", e.get(if (swap) "w" else "h")))
        }
        return o
    }

    /** Gemeinsamer Ablauf: Stand merken, ändern, prüfen, hochladen bzw. lokal vormerken, ersetzen. */
    private suspend fun change(path: String, label: String, undoable: Boolean = true,
                               make: suspend (File, File) -> Res): String? = lock.withLock {
        val base = Store.pdfFile(path)
        if (!base.isFile) return@withLock "Die PDF liegt nicht auf dem Tablet."
        val out = File(base.path + ".neu")
        // Reste aus früheren Läufen der App: im Speicher ist dann kein Rückgängig mehr bekannt.
        if (undos.isEmpty()) undoDir().listFiles()?.forEach { it.delete() }
        val prev = File(undoDir(), "${System.currentTimeMillis()}.pdf")
        try {
            if (undoable) withContext(Dispatchers.IO) { snapshot(base, prev) }
            val r = withContext(Dispatchers.IO) { make(base, out) }
            if (!withContext(Dispatchers.IO) { verify(out, r.pages) }) throw Fail("Die geänderte PDF ist fehlerhaft und wurde verworfen.")
            val u = if (undoable) Undo(path, label, prev, r.map, r.rot) else null
            commit(path, base, out, u, r.map, r.rot)
            if (u != null) undos.put(path, u)?.prev?.delete()
            null
        } catch (e: Exception) {
            prev.delete(); out.delete()
            if (e !is IOException) Crash.report("$label fehlgeschlagen ($path)", e)
            if (e is IOException) e.message ?: "$label hat nicht geklappt." else "$label hat nicht geklappt."
        }
    }

    /** Hochladen, dann [out] über [base] legen; ohne Netz lokal behalten und vormerken. */
    private suspend fun commit(path: String, base: File, out: File, u: Undo?, map: List<Int>?, rot: JSONObject?) {
        if (dirty().has(path)) {
            // Der Server kennt schon den Stand davor nicht: zusammenfassen und als Ganzes schicken.
            keepLocal(path, base, out, map, rot); flushOne(path); return
        }
        val r = try { upload(path, base, out, u, map, rot) }
        catch (e: Api.ApiError) { throw e }
        catch (e: IOException) { keepLocal(path, base, out, map, rot); return }
        withContext(Dispatchers.IO) { uploadMove(out, base) }
        Store.markLocal(path, r.optLong("mtime"), r.optLong("size"))
        notes(path, r, map != null || rot != null)
    }

    private suspend fun keepLocal(path: String, base: File, out: File, map: List<Int>?, rot: JSONObject?) {
        withContext(Dispatchers.IO) { moveOver(out, base) }
        // neuer als der Server, damit die Bibliothek die Kopie nicht überschreibt
        Store.markLocal(path, System.currentTimeMillis() / 1000, base.length())
        val d = dirty()
        d.put(path, compose(d.optJSONObject(path), map, rot))
        saveDirty(d)
    }

    // ---- Hochladen ----

    /** Anhang, wenn [out] den alten Stand unverändert enthält; sonst (oder auf 409) die ganze Datei. */
    private suspend fun upload(path: String, base: File?, out: File, u: Undo?, map: List<Int>?, rot: JSONObject?): JSONObject {
        val d = Store.doc(path)
        // offene Notizen zuerst, sonst kämen sie nach dem Umnummerieren auf die alten Seiten
        if (d.pendAdd.isNotEmpty() || d.pendDel.isNotEmpty()) try { Store.flush() } catch (_: Exception) {}
        val baseLen = base?.length()
        val tail = if (base != null && u != null && out.length() > base.length() &&
            withContext(Dispatchers.IO) { isPrefixOfPrev(u, out) })
            File(out.path + ".tail").also { withContext(Dispatchers.IO) { appendTail(out, base.length(), it) } }
        else null
        val fp = if (tail != null) withContext(Dispatchers.IO) { fingerprintOf(base!!) } else ""
        try {
            return try { send(path, baseLen, fp, tail, out, map, rot) }
            catch (e: Api.ApiError) {
                // 409: der Server hat einen anderen Stand und will die ganze Datei.
                if (tail == null || e.code != 409) throw e
                send(path, baseLen, fp, null, out, map, rot)
            }
        } finally { tail?.delete() }
    }

    private suspend fun send(path: String, baseSize: Long?, fp: String, tail: File?, out: File,
                             map: List<Int>?, rot: JSONObject?): JSONObject {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", path)
        if (baseSize != null) mp.addFormDataPart("baseSize", baseSize.toString())
        if (tail != null) mp.addFormDataPart("baseFp", fp)
            .addFormDataPart("tail", "anhang.bin", tail.asRequestBody("application/octet-stream".toMediaType()))
        else mp.addFormDataPart("pdf", "seiten.pdf", out.asRequestBody("application/pdf".toMediaType()))
        if (map != null) mp.addFormDataPart("map", JSONArray(map).toString())
        if (rot != null && rot.length() > 0) mp.addFormDataPart("rot", rot.toString())
        return Api.postForm("pageop", mp.build())
    }

    /** Notizen folgen ihren Seiten: der Server hat sie umgeschrieben. */
    private suspend fun notes(path: String, r: JSONObject, moved: Boolean) {
        val n = r.optJSONObject("notes")
        if (n != null) Store.applyServer(Store.doc(path), n)
        else if (moved) try { Store.pullNotes(path) } catch (_: Exception) {}
    }

    // ---- ohne Netz gemachte Änderungen ----

    private fun dirty(): JSONObject =
        try { JSONObject(Store.prefs().getString(DIRTY, null) ?: "{}") } catch (_: Exception) { JSONObject() }
    private fun saveDirty(d: JSONObject) { Store.prefs().edit().putString(DIRTY, d.toString()).apply() }

    fun hasDirty(): Boolean = dirty().length() > 0

    /** Lädt alle nur lokal gespeicherten Änderungen hoch; bricht ab, solange kein Netz da ist. */
    suspend fun flushDirty() = lock.withLock {
        for (path in dirty().keys().asSequence().toList()) if (!flushOne(path)) break
    }

    /** false: weiterhin kein Netz. */
    private suspend fun flushOne(path: String): Boolean {
        val e = dirty().optJSONObject(path) ?: return true
        val f = Store.pdfFile(path)
        val map = e.optJSONArray("map")?.let { a -> List(a.length()) { a.getInt(it) } }
        val rot = e.optJSONObject("rot")
        val r = try {
            if (!f.isFile) null else upload(path, null, f, null, map, rot)
        } catch (x: Api.ApiError) {
            // 404: die Datei gibt es auf dem Server nicht mehr; sonst später erneut
            if (x.code == 404) undirty(path)
            return true
        } catch (x: IOException) { return false }
        undirty(path)
        if (r != null) {
            Store.markLocal(path, r.optLong("mtime"), r.optLong("size"))
            notes(path, r, map != null || rot != null)
        }
        return true
    }

    private fun undirty(path: String) { val d = dirty(); d.remove(path); saveDirty(d) }

    /** Fasst eine vorgemerkte Änderung [e] mit einer weiteren (map2, rot2) zusammen. */
    private fun compose(e: JSONObject?, map2: List<Int>?, rot2: JSONObject?): JSONObject {
        val map1 = e?.optJSONArray("map")?.let { a -> List(a.length()) { a.getInt(it) } }
        val map = if (map1 == null || map2 == null) map1 ?: map2
            else List(maxOf(map1.size, map2.size)) { i -> val m = map1.getOrElse(i) { i }; if (m < 0) -1 else map2.getOrElse(m) { m } }
        val rot = JSONObject()
        e?.optJSONObject("rot")?.let { r1 ->
            for (k in r1.keys()) { val q = k.toInt().let { p -> map2?.getOrElse(p) { p } ?: p }
                if (q >= 0) rot.put(q.toString(), r1.getJSONObject(k)) }
        }
        rot2?.let { r2 ->
            for (k in r2.keys()) {
                val e1 = rot.optJSONObject(k)
                if (e1 == null) { rot.put(k, r2.getJSONObject(k)); continue }
                // zweimal gedreht: Winkel addiert, Maße nach dem letzten Drehen
                val deg = (e1.optInt("deg") + r2.getJSONObject(k).optInt("deg")) % 360
                if (deg == 0) rot.remove(k) else rot.put(k, JSONObject(r2.getJSONObject(k).toString()).put("deg", deg))
            }
        }
        val o = JSONObject()
        map?.let { o.put("map", JSONArray(it)) }
        if (rot.length() > 0) o.put("rot", rot)
        return o
    }

    // ---- Prüfungen ----

    /** Lässt sich [file] öffnen und hat sein Seitenbaum genau [pages] Seiten? */
    fun verify(file: File, pages: Int): Boolean = try {
        PDDocument.load(file, MemoryUsageSetting.setupTempFileOnly()).use { d ->
            d.numberOfPages == pages && d.pages.count() == pages
        }
    } catch (_: Exception) { false }

    private fun pageCount(f: File): Int =
        PDDocument.load(f, MemoryUsageSetting.setupTempFileOnly()).use { it.numberOfPages }

    /** Beginnt [file] mit genau den Bytes von [prefix]? */
    fun isPrefix(prefix: File, file: File): Boolean {
        if (!prefix.isFile || !file.isFile || prefix.length() > file.length()) return false
        prefix.inputStream().buffered().use { a ->
            DataInputStream(file.inputStream().buffered()).use { b ->
                val ba = ByteArray(65536); val bb = ByteArray(65536)
                while (true) {
                    val n = a.read(ba); if (n < 0) return true
                    b.readFully(bb, 0, n)
                    for (i in 0 until n) if (ba[i] != bb[i]) return false
                }
            }
        }
    }
}
