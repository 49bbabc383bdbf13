/*
 * Keeps the on-device state for a PDF library: a cached library listing, a mirror of PDF files
 * indexed by path with the remote mtime and size, and one note document of strokes per file. init
 * must run before anything else, because every other member reads the lateinit directory and prefs
 * that it sets. A stroke edit changes a NoteDoc in memory, rewrites its file, adds the path to the
 * "pending" string set in prefs and schedules a debounced flush. flush posts each pending doc's
 * adds and deletes, then merges the server reply through applyServer, which lays the still-pending
 * local changes over the server strokes.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store for the library, the PDF mirror and the notes, plus the
 * pending sync queue (persisted in prefs).
 */
object Store {
    /**
     * SupervisorJob keeps the scope alive after a failed launch, so later scheduleFlush calls can
     * still start coroutines.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var dir: File // holds pdfs/, notes/, lib.json and idx.json
    private lateinit var prefs: SharedPreferences

    // local mirror index: path -> JSONObject {m:mtime, s:size}
    private var idx = JSONObject()

    fun prefs() = prefs
    fun dir() = dir

    fun init(ctx: Context) {
        // Offline mode uses its own directory, prefs and index.
        dir = if (Api.offline) File(ctx.filesDir, "offline-store").apply { mkdirs() }
              else ctx.filesDir
        prefs = ctx.getSharedPreferences(if (Api.offline) "store-offline" else "store", Context.MODE_PRIVATE)
        // Otherwise docs cached from the other mode's directory would be served after a mode
        // switch.
        docs.clear() // notes belong to the store too
        // A missing or unreadable idx.json gives an empty index, so no file counts as current
        // until markLocal records it again.
        idx = try { JSONObject(File(dir, "idx.json").readText()) } catch (_: Exception) { JSONObject() }
        // resume pending sync
        if ((prefs.getStringSet("pending", emptySet()) ?: emptySet()).isNotEmpty()) scheduleFlush(2000)
    }

    // ---- library cache ----

    fun cachedLibrary(): JSONObject? = try {
        JSONObject(File(dir, "lib.json").readText())
    } catch (_: Exception) { null }

    fun saveLibrary(j: JSONObject) {
        try { File(dir, "lib.json").writeText(j.toString()) } catch (_: Exception) {}
    }

    /**
     * getString throws if an entry has no path; the other fields fall back to "", 0 or false.
     */
    fun files(lib: JSONObject): List<LibFile> {
        val a = lib.optJSONArray("files") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            LibFile(o.getString("path"), o.optString("folder"), o.optString("name"),
                o.optLong("size"), o.optLong("mtime"), o.optBoolean("thumb"))
        }
    }
    fun folders(lib: JSONObject): List<String> {
        val a = lib.optJSONArray("folders") ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }

    // ---- PDF mirror ----

    fun pdfFile(path: String) = File(dir, "pdfs/$path")
    fun hasLocal(path: String): Boolean = pdfFile(path).isFile

    /** local mirror matches remote meta exactly */
    fun isCurrent(f: LibFile): Boolean {
        val m = idx.optJSONObject(f.path) ?: return false
        // Example: remote mtime 1000 and size 500 match only an entry {m:1000, s:500} whose file
        // is also on disk; any change on the remote side makes this false.
        return hasLocal(f.path) && m.optLong("m") == f.mtime && m.optLong("s") == f.size
    }
    /** local copy is newer than the remote one and complete */
    fun isNewerLocal(f: LibFile): Boolean {
        val m = idx.optJSONObject(f.path) ?: return false
        // Comparing the real file length with the recorded size rejects a partly written copy. A
        // missing file has length 0, so it passes only when the recorded size is 0.
        return m.optLong("m") > f.mtime && pdfFile(f.path).length() == m.optLong("s")
    }

    fun markLocal(path: String, mtime: Long, size: Long) {
        idx.put(path, JSONObject().put("m", mtime).put("s", size))
        saveIdx()
    }
    private fun saveIdx() {
        try { File(dir, "idx.json").writeText(idx.toString()) } catch (_: Exception) {}
    }

    fun localCount() = idx.length()
    fun localBytes(): Long {
        var n = 0L
        // Only indexed paths are counted; an indexed path whose file is gone adds 0.
        idx.keys().asSequence().forEach { n += pdfFile(it).length() }
        return n
    }
    fun removeAllLocal() {
        if (Api.offline) return // offline mode: never delete the user's files
        File(dir, "pdfs").deleteRecursively(); idx = JSONObject(); saveIdx()
    }
    /** drop local files no longer in the library (rename/move/delete) */
    fun prune(lib: JSONObject) {
        // Any indexed path that is absent from the new listing loses both its PDF and its index
        // entry.
        val live = files(lib).map { it.path }.toSet()
        val gone = idx.keys().asSequence().filter { it !in live }.toList()
        gone.forEach { pdfFile(it).delete(); idx.remove(it) }
        if (gone.isNotEmpty()) saveIdx()
    }

    // ---- notes: one doc per file ----

    private val docs = HashMap<String, NoteDoc>()

    private fun sha1(s: String): String {
        val d = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        // Each digest byte becomes two lowercase hex digits, giving 40 characters for SHA-1.
        return d.joinToString("") { "%02x".format(it) }
    }
    /** Notes are stored locally under the SHA-1 of the file path. */
    private fun notesFile(path: String) = File(dir, "notes/" + sha1(path) + ".json")

    fun uid(): String {
        val random = SecureRandom()
        // 14 characters drawn uniformly from the 36 digits and lowercase letters.
        return (1..14).map { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }.joinToString("")
    }

    fun doc(path: String): NoteDoc {
        // The cache returns the same NoteDoc on each call, so in-memory edits survive between
        // calls.
        docs[path]?.let { return it }
        val d = NoteDoc(path)
        try {
            val j = JSONObject(notesFile(path).readText())
            j.optJSONObject("strokes")?.let { s -> s.keys().forEach { d.strokes[it] = s.getJSONObject(it) } }
            j.optJSONObject("add")?.let { a -> a.keys().forEach { d.pendAdd[it] = a.getJSONObject(it) } }
            j.optJSONArray("del")?.let { a -> for (i in 0 until a.length()) d.pendDel.add(a.getString(i)) }
            d.rev = j.optInt("rev")
        } catch (_: Exception) {}
        docs[path] = d
        return d
    }

    private fun saveDoc(d: NoteDoc) {
        val j = JSONObject()
        val strokes = JSONObject(); for ((k, v) in d.strokes) strokes.put(k, v)
        j.put("strokes", strokes)
        val add = JSONObject(); for ((k, v) in d.pendAdd) add.put(k, v)
        // The whole doc, including pending adds, deletes and rev, is rewritten on each save, so
        // doc() can rebuild the queue after a restart.
        j.put("add", add).put("del", JSONArray(d.pendDel.toList())).put("rev", d.rev)
        try {
            notesFile(d.path).parentFile?.mkdirs()
            notesFile(d.path).writeText(j.toString())
        } catch (_: Exception) {}
        // register in the pending queue
        val pend = (prefs.getStringSet("pending", emptySet()) ?: emptySet()).toMutableSet()
        // The path stays queued while anything is pending, even if the file write above failed. A
        // copy is edited because the set returned by SharedPreferences must not be changed in
        // place.
        if (d.pendAdd.isEmpty() && d.pendDel.isEmpty()) pend.remove(d.path) else pend.add(d.path)
        prefs.edit().putStringSet("pending", pend).apply()
    }

    /** GET notes and merge the server state with local pending changes */
    suspend fun pullNotes(path: String) {
        val j = Api.get("notes", mapOf("path" to path))
        applyServer(doc(path), j)
    }

    internal fun applyServer(d: NoteDoc, j: JSONObject) {
        // Server strokes replace the local ones, and pending adds and deletes are then replayed so
        // unsent edits are not lost. rev is 0 when the reply has none.
        d.strokes.clear()
        j.optJSONObject("strokes")?.let { s -> s.keys().forEach { d.strokes[it] = s.getJSONObject(it) } }
        // re-apply local pending over server truth
        for ((k, v) in d.pendAdd) d.strokes[k] = v
        for (id in d.pendDel) d.strokes.remove(id)
        d.rev = j.optInt("rev")
        saveDoc(d); d.changed()
    }

    fun addStrokes(path: String, list: List<JSONObject>) {
        val d = doc(path)
        for (s in list) {
            val id = s.getString("id")
            d.strokes[id] = s; d.pendAdd[id] = s
        }
        saveDoc(d); d.changed(); scheduleFlush()
    }

    fun deleteStrokes(path: String, ids: Collection<String>) {
        val d = doc(path)
        for (id in ids) {
            // A stroke added and then deleted before a flush is sent only as a delete id.
            d.strokes.remove(id); d.pendAdd.remove(id); d.pendDel.add(id)
        }
        saveDoc(d); d.changed(); scheduleFlush()
    }

    // ---- sync queue ----

    var syncState: (String) -> Unit = {} // "ok" | "saving" | "offline"
    private var flushJob: Job? = null
    private var flushing = false

    fun pendingCount() = (prefs.getStringSet("pending", emptySet()) ?: emptySet()).size

    fun scheduleFlush(ms: Long = 700) {
        // Debounce: each call cancels the waiting flush, so a burst of edits is followed by a
        // single flush 700 ms after the last one.
        flushJob?.cancel()
        flushJob = scope.launch {
            delay(ms)
            flush()
        }
    }

    /** Sends every pending document through the sync endpoint.
     *  Success clears only what was sent. */
    suspend fun flush() {
        // A flush that is already running gets a retry after 1500 ms instead of running twice at
        // once.
        if (flushing) { scheduleFlush(1500); return }
        flushing = true
        try {
            Notebook.createPending()
            val paths = (prefs.getStringSet("pending", emptySet()) ?: emptySet()).toList()
            if (paths.isEmpty()) { syncState("ok"); return }
            syncState("saving")
            for (path in paths) {
                val d = doc(path)
                // Snapshots are sent, so edits made while the request is in flight stay pending
                // for the next flush.
                val sendAdd = d.pendAdd.toMap()
                val sendDel = d.pendDel.toSet()
                if (sendAdd.isEmpty() && sendDel.isEmpty()) { saveDoc(d); continue }
                val body = JSONObject().put("path", path)
                    .put("add", JSONArray(sendAdd.values.toList()))
                    .put("del", JSONArray(sendDel.toList()))
                try {
                    val j = Api.post("sync", body)
                    // Identity check: if a stroke with the same id was replaced during the
                    // request, the newer object stays pending.
                    sendAdd.forEach { (k, v) -> if (d.pendAdd[k] === v) d.pendAdd.remove(k) }
                    // remove by id only
                    sendDel.forEach { d.pendDel.remove(it) }
                    withContext(Dispatchers.Main) { applyServer(d, j) }
                } catch (e: Api.ApiError) {
                    // 404: the file no longer exists on the server; drop its pending changes
                    if (e.code == 404) { d.pendAdd.clear(); d.pendDel.clear(); saveDoc(d) }
                    else throw e
                }
            }
            // Edits made during the loop can leave paths pending, so the state can stay "saving".
            syncState(if (pendingCount() > 0) "saving" else "ok")
        } catch (e: CancellationException) {
            // A newer scheduleFlush cancelled this run; its own flush sends the rest.
            throw e
        } catch (e: Exception) {
            // Any other failure, including a rethrown non-404 ApiError, stops the loop, marks the
            // state offline and retries in 8 s; paths not yet sent stay queued.
            syncState("offline"); scheduleFlush(8000)
        } finally { flushing = false }
    }
}
