/*
 * Answers the app's server calls offline, working on files in the device's private storage. get,
 * post and postForm route action names to private handlers and run under one shared lock, so no
 * two of them change files at the same time. init must run first, because root and every folder
 * under it depend on it. PDFs live in the library folder from Store. Stroke notes for each
 * document are kept in notes/<sha1 of the relative path>.json, notebooks are folders of .board
 * files under boards, and prefs, marks and audio have their own JSON files. Actions that are not
 * supported throw Api.ApiError with code 501.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline-Ersatz für die Serveraufrufe: Die Aktionen werden gegen den
 * privaten Ordner des Geräts erledigt. Was es nur mit eigenem Server gibt,
 * meldet einen Fehler oder bleibt leer.
 */
object LocalApi {

    /**
     * Prefix that every notebook path must carry; boardFile, nbOrder and nbMove check it, and
     * nbNew and books put it in front of the paths they return.
     */
    private const val NB = ""
    /**
     * Monitor for the synchronized blocks in get, post and postForm; download and fetch do not
     * take it.
     */
    private val lock = Any()
    /**
     * Set only by init; any earlier use, including creating a Parts temp folder, throws because
     * the property is lateinit.
     */
    private lateinit var root: File

    /**
     * Creates the offline folder under filesDir if it is missing; must run before any other call.
     */
    fun init(ctx: Context) { root = File(ctx.filesDir, "offline").apply { mkdirs() } }

    /** Farben für neue Notizbücher und Abschnitte, der Reihe nach vergeben. */
    private val COLORS = listOf("", "", "", "", "", "", "", "")

    /** Ordner der PDF-Bibliothek. */
    private fun lib(): File = Store.pdfFile("").apply { mkdirs() }

    /** Unterordner des Offline-Ordners. */
    private fun dir(name: String): File = File(root, name).apply { mkdirs() }

    /**
     * Digests the path's bytes, formats each byte with the format string and joins them; notesFile
     * uses this to turn any relative path into one flat file name of fixed length.
     */
    private fun sha1(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "".format(it) }
    /**
     * Same digest over raw bytes; imgPut names images by content with it, so two identical uploads
     * share one file.
     */
    private fun sha1(b: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "".format(it) }

    /**
     * Returns Nothing, so it can stand on the right of ?: or as a when branch; the default code is
     * 400.
     */
    private fun err(msg: String, code: Int = 400): Nothing = throw Api.ApiError(msg, code)
    /**
     * Unix time in whole seconds, used for deletion stamps, creation times and integer order
     * values.
     */
    private fun now(): Long = System.currentTimeMillis() / 1000

    /** Ein Pfad darf weder leer sein noch aus dem Ordner herausführen oder versteckte Teile enthalten. */
    private fun safeRel(p: String): String {
        // Turns backslashes into slashes, then trims whitespace and outer slashes, e.g. "
        // \\Ordner\\a.pdf " becomes "Ordner/a.pdf".
        val s = p.replace('\\', '/').trim().trim('/')
        // Rejects empty segments ("a//b"), "." and "..", and any segment that starts with a dot,
        // so hidden files such as .meta.json cannot be reached through a path.
        if (s.isEmpty() || s.split('/').any { it.isEmpty() || it == "." || it == ".." || it.startsWith(".") })
            err("Ungültiger Pfad.")
        return s
    }

    /**
     * A missing or malformed file gives an empty object, so callers treat both cases as "no data
     * yet".
     */
    private fun readJson(f: File): JSONObject = try { JSONObject(f.readText()) } catch (_: Exception) { JSONObject() }

    /**
     * Writes to a .tmp file beside the target and then renames it. If the rename fails, the target
     * is deleted and the rename is tried once more.
     */
    private fun writeJson(f: File, j: JSONObject) {
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.writeText(j.toString())
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    /**
     * Read actions. Several of them return fixed answers because the data they need does not exist
     * offline.
     */
    fun get(action: String, params: Map<String, String>): JSONObject = synchronized(lock) {
        when (action) {
            "me"    -> JSONObject().put("setup", false).put("loggedIn", true)
                .put("version", "1.0.235").put("edition", "offline")
            "boards"      -> JSONObject().put("books", books())
            "versions"    -> JSONObject().put("versions", JSONArray())
            "nbhist"      -> JSONObject().put("list", JSONArray())
            "nbmeta"      -> boardMeta(safeRel(params["path"] ?: ""))
            "search"      -> search(params[""] ?: "")
            "audiols"     -> audioList(params["path"] ?: "")
            "list"  -> list()
            "meta"  -> readJson(File(root, "meta.json")).also { m ->
                if (!m.has("docs")) m.put("docs", JSONObject())
                // Defaults are added to the returned object only; meta.json is not written here.
                if (!m.has("marks")) m.put("marks", JSONArray())
            }
            "prefs" -> readJson(File(root, "prefs.json"))
            "notes" -> notesDoc(safeRel(params["path"] ?: ""))
            "backlinks" -> backlinks(params["path"] ?: "")
            else -> err("Offline nicht verfügbar.", 501)
        }
    }

    /** Offline wird nichts aufgezeichnet, der Nutzungsbericht sagt nur das. */
    fun text(action: String): String = if (action == "usagereport")
        "Nutzungsbericht: im Offline-Betrieb wird nichts aufgezeichnet."
    else ""

    /**
     * Write actions. Each branch returns the JSON the caller expects, or throws through err.
     */
    fun post(action: String, b: JSONObject): JSONObject = synchronized(lock) {
        when (action) {
            "sync"       -> sync(safeRel(b.optString("path")), b.optJSONArray("add") ?: JSONArray(), b.optJSONArray("del") ?: JSONArray())
            "nbset"      -> {
                // safeRel runs first, then boardFile checks the NB prefix, so a bad path throws
                // before any file is read.
                val f = boardFile(safeRel(b.optString("path")))
                val m = readJson(f)
                // Only the four listed patterns are accepted. Any other value leaves the meta
                // unchanged, but it is still written back and returned.
                if (b.optString("") in listOf("dots", "grid", "lines", "plain")) m.put("", b.optString(""))
                writeJson(f, m); JSONObject().put("", true).put("meta", m)
            }
            "nbnew"      -> nbNew(b)
            "nbmove"     -> nbMove(b)
            "pgtext"     -> {
                // Offline there is no page text: the answer holds one placeholder string per ref,
                // and none when refs is missing.
                val refs = b.optJSONArray("refs")
                JSONObject().put("texts", JSONArray((0 until (refs?.length() ?: 0)).map { "" }))
            }
            "nborder"    -> { nbOrder(b.optJSONArray("paths") ?: JSONArray()); JSONObject().put("", true) }
            "mkdir"      ->{ File(lib(), safeRel(b.optString("path"))).mkdirs(); JSONObject().put("", true) }
            "meta"       -> meta(b)
            "prefs"      -> readJson(File(root, "prefs.json")).also { cur ->
                b.keys().forEach { k: String -> cur.put(k, b.get(k)) }
                // Shallow merge: keys sent in b overwrite stored ones, other stored keys stay, and
                // the merged object is both saved and returned.
                writeJson(File(root, "prefs.json"), cur)
            }
            "logout", "login"    -> JSONObject().put("", true)
            "audiodel"   -> JSONObject().put("", true)
            "appreport"  -> JSONObject().put("", true)
            "purgebackup" -> JSONObject().put("", true)
            "usage"       -> JSONObject().put("", true)
            "livestart", "livepush", "livestop" -> err("Die Live-Mitschau braucht einen eigenen Server.", 501)
            "nbhist" -> err("Frühere Stände gibt es nur mit eigenem Server.", 501)
            else -> err("Offline nicht verfügbar.", 501)
        }
    }

    /**
     * The form is parsed once into temp files; the finally block removes them even when a handler
     * throws.
     */
    fun postForm(action: String, form: RequestBody): JSONObject = synchronized(lock) {
        val p = Parts(form)
        try {
            when (action) {
                "upload"  -> upload(p)
                "pageop"  -> replacePdf(action, p)
                "burn"    -> replacePdf(action, p)
                "audioput" -> {
                    // Only letters and digits are kept, so the name can contain no path separator.
                    // It is both the file name and the key in audio.json.
                    val name = p.text("").filter { it.isLetterOrDigit() }
                    // With no file part nothing is copied, but the entry is still recorded;
                    // audioList later skips entries whose file is missing.
                    p.file("file")?.copyTo(File(dir("audio"), name + ""), overwrite = true)
                    // A recording sent again under the same name replaces its earlier map entry.
                    val map = readJson(File(root, "audio.json"))
                    // Number fields that do not parse fall back to now() or to 0.
                    map.put(name, JSONObject().put("", name).put("path", p.text("path"))
                        .put("", p.text("").toLongOrNull() ?: now())
                        .put("", p.text("").toLongOrNull() ?: 0L))
                    writeJson(File(root, "audio.json"), map)
                    JSONObject().put("", true)
                }
                "appreport" -> JSONObject().put("", true)
                "imgput"    -> imgPut(p)
                else -> err("Offline nicht verfügbar.", 501)
            }
        } finally { p.close() }
    }

    /** Kopiert eine PDF aus der Bibliothek nach dest; fehlt sie, gibt es einen 404-Fehler. */
    fun download(path: String, dest: File, progress: (Long, Long) -> Unit) {
        // safeRel keeps the source inside the library; a missing file gives a 404.
        val src = File(lib(), safeRel(path))
        if (!src.isFile) err("Datei nicht gefunden.", 404)
        // Copying is skipped when source and destination are the same file. progress is then
        // called once, with the full length as both done and total.
        if (src.canonicalPath != dest.canonicalPath) src.copyTo(dest, overwrite = true)
        progress(src.length(), src.length())
    }

    /** Liefert eine lokal liegende Aufnahme oder ein Bild nach dest; false, wenn es nichts Lokales gibt. */
    fun fetch(url: String, dest: File): Boolean {
        // The first pattern's first group is taken as the recording id, or null if nothing
        // matches.
        val id = Regex("").find(url)?.groupValues?.get(1)
        // Recordings are looked up only for audio URLs; when the file is missing, the image check
        // below still runs.
        if (url.contains("a=audio") && id != null) {
            val src = File(dir("audio"), id + "")
            if (src.isFile) { src.copyTo(dest, overwrite = true); return true }
        }
        // Image URLs carry a content-hash name with an extension in src, the form that imgPut
        // produces.
        val name = Regex("[?&]src=([a-f0-9]{40}\\.[a-z]+)").find(url)?.groupValues?.get(1)
        if (name != null) {
            val src = Images.file(name)
            if (src.isFile) {
                if (src.canonicalPath != dest.canonicalPath) src.copyTo(dest, overwrite = true)
                return true
            }
        }
        // false tells the caller that nothing local matched and the file has to come from
        // somewhere else.
        return false
    }

    // — Ordner —

    private fun list(): JSONObject {
        // Builds the library index: sorted folder paths plus one entry for each PDF.
        val base = lib()
        val folders = JSONArray()
        val files = JSONArray()
        val out = ArrayList<String>()
        val doc = ArrayList<JSONObject>()
        // The walk stops seven levels below the library folder.
        base.walkTopDown().maxDepth(7).forEach { f ->
            if (f == base) return@forEach
            val rel = f.relativeTo(base).invariantSeparatorsPath
            // Hidden entries and anything inside hidden folders are left out, matching what
            // safeRel allows.
            if (rel.split('/').any { it.startsWith(".") }) return@forEach
            // Unfinished .part downloads and .tmp files from replacePdf are skipped.
            if (rel.endsWith(".part") || rel.endsWith(".tmp")) return@forEach
            if (f.isDirectory) out.add(rel)
            else if (rel.endsWith(".pdf", true)) {
                // Folder of the file, e.g. "A/B/x.pdf" gives "A/B" and a top-level "x.pdf" gives
                // "".
                val folder = if ('/' in rel) rel.substringBeforeLast('/') else ""
                // notesMtime comes from the stroke file of this path, or 0 when there is none, so
                // the caller can compare note changes with the PDF.
                val notesFile = File(dir("notes"), "${sha1(rel)}.json")
                doc.add(JSONObject().put("path", rel).put("folder", folder)
                    .put("name", f.name).put("size", f.length())
                    .put("mtime", f.lastModified() / 1000)
                    .put("notesMtime", if (notesFile.isFile) notesFile.lastModified() / 1000 else 0L)
                    .put("thumb", false))
            }
        }
        // Both lists are sorted without regard to case.
        out.sortedBy { it.lowercase() }.forEach { folders.put(it) }
        doc.sortedBy { it.getString("path").lowercase() }.forEach { files.put(it) }
        return JSONObject().put("folders", folders).put("files", files).put("offline", true)
    }

    // — Hochladen —

    private fun upload(p: Parts): JSONObject {
        // A blank folder means the library root; any other folder must pass safeRel.
        val folder = p.text("folder").let { if (it.isBlank()) "" else safeRel(it) }
        val base = lib()
        val name = p.text("filename")
        var saved = JSONArray()
        for ((orig, f) in p.files("files[]")) {
            // A non-blank filename field names every uploaded file, so several files in one form
            // end up with numbered copies of one name.
            var fn = name.ifBlank { orig }
            // Characters matched by the pattern become underscores, and leading spaces and dots
            // are removed so the result is never hidden.
            fn = fn.replace(Regex(""), "_").trimStart(' ', '.')
            // Adds .pdf when no such ending exists, e.g. "Skript" becomes "Skript.pdf".
            if (!fn.lowercase().endsWith(".pdf")) fn += ".pdf"
            val dir = File(base, folder).apply { mkdirs() }
            var dst = File(dir, fn)
            var i = 2
            // Counts upward until a free name is found: "Skript.pdf" taken gives "Skript (2).pdf",
            // then "Skript (3).pdf".
            while (dst.exists()) dst = File(dir, fn.removeSuffix(".pdf").removeSuffix(".PDF") + " ($i).pdf").also { i++ }
            // copyTo without overwrite is enough here because the loop above has made sure dst
            // does not exist.
            f.copyTo(dst)
            saved.put(dst.relativeTo(base).invariantSeparatorsPath)
        }
        // The errors list is always empty here; a failed copy throws instead.
        return JSONObject().put("saved", saved).put("errors", JSONArray())
    }

    // — PDF ersetzen: Seitenoperationen und Einbrennen —

    private fun replacePdf(action: String, p: Parts): JSONObject {
        // Replaces a library PDF with the whole file sent in the form, then brings the stroke
        // notes in line with the result.
        val rel = safeRel(p.text("path"))
        val target = File(lib(), rel)
        // Without a pdf part the request fails with 409.
        val newFile = p.file("pdf") ?: err("Bitte die ganze Datei schicken.", 409)
        if (newFile.canonicalPath != target.canonicalPath) {
            // The new file is first copied next to the target and then renamed over it, using the
            // same fallback as writeJson.
            val tmp = File(target.path + ".tmp")
            newFile.copyTo(tmp, overwrite = true)
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
        }
        // The new mtime and size are returned so the caller can refresh its copy of the listing.
        val out = JSONObject().put("", true).put("mtime", target.lastModified() / 1000).put("size", target.length())
        val mapTxt = p.text("map")
        if (action == "burn") {
            // Eingebrannte Striche werden aus den Notizen gelöscht.
            val dead = try { JSONArray(p.text("ids").ifBlank { "[]" }) } catch (_: Exception) { JSONArray() }
            // Burned strokes are removed through sync with nothing added, which also marks them
            // deleted so later syncs cannot bring them back.
            out.put("notes", sync(rel, JSONArray(), dead))
        } else {
            // Page operations renumber and rotate the strokes instead.
            remap(rel, mapTxt, p.text("rot"))
        }
        return out
    }

    /**
     * Notes are keyed by the digest of the relative path, so moving or renaming a document needs a
     * new file (see nbMove).
     */
    private fun notesFile(rel: String): File = File(dir("notes"), "${sha1(rel)}.json")

    /**
     * Fills in empty strokes and deleted maps, the path and the counter fields, so callers can use
     * getJSONObject without null checks.
     */
    private fun notesDoc(rel: String): JSONObject = readJson(notesFile(rel)).also { n ->
        if (!n.has("strokes")) n.put("strokes", JSONObject())
        if (!n.has("deleted")) n.put("deleted", JSONObject())
        n.put("path", rel).put("", 1).put("", n.optInt(""))
    }

    /**
     * Merges one client change set into the stored notes and returns the whole updated document.
     */
    private fun sync(rel: String, add: JSONArray, dels: JSONArray): JSONObject {
        val n = notesDoc(rel)
        val st = n.getJSONObject("strokes")
        val del = n.getJSONObject("deleted")
        val t = now()
        // Deletions run before additions, so an id that is in both lists ends up deleted.
        for (i in 0 until dels.length()) {
            val id = dels.optString(i); if (id.isEmpty()) continue
            st.remove(id); del.put(id, t)            // gelöschte IDs werden auch später nicht wieder aufgenommen
        }
        for (i in 0 until add.length()) {
            val s: JSONObject = add.optJSONObject(i) ?: continue
            // Ids shorter than 6 or longer than 40 characters are skipped, and so are ids deleted
            // earlier, e.g. "abc" is ignored. An id that already exists is overwritten.
            val id = s.optString(""); if (id.length !in 6..40 || del.has(id)) continue
            st.put(id, s)
        }
        // The counter goes up on every sync, even when nothing changed, and the document is then
        // saved.
        n.put("", n.optInt("") + 1)
        writeJson(notesFile(rel), n)
        return n
    }

    /**
     * Schreibt nach einer Seitenoperation die Seitennummern der Striche um;
     * Striche auf entfernten Seiten werden gelöscht, solche auf gedrehten
     * Seiten mitgedreht.
     */
    private fun remap(rel: String, mapTxt: String, rotTxt: String) {
        // Without a notes file there is nothing to renumber.
        val nf = notesFile(rel); if (!nf.isFile) return
        val map = HashMap<Int, Int>()
        try {
            // Array form: the index is the old page and the value the new page, and a value that
            // is not a number keeps the old index. E.g. [1,0,-1] swaps pages 0 and 1 and removes
            // page 2.
            val arr = JSONArray(mapTxt.ifBlank { "[]" })
            for (i in 0 until arr.length()) map[i] = arr.optInt(i, i)
        } catch (_: Exception) {
            // Object form: the keys are old page numbers as text. A key that is not a number makes
            // toInt throw, and the catch then leaves the map partly filled.
            try { val o = JSONObject(mapTxt); o.keys().forEach { map[it.toInt()] = o.optInt(it) } } catch (_: Exception) {}
        }
        val rot: JSONObject = try { JSONObject(rotTxt.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
        val n = notesDoc(rel)
        val st = n.getJSONObject("strokes"); val del = n.getJSONObject("deleted")
        val out = JSONObject()
        for (key in st.keys().asSequence().toList()) {
            val s = st.getJSONObject(key)
            val old = s.optInt("")
            // Pages that the map does not name keep their number.
            val np = map[old] ?: old
            // A negative target removes the stroke and records the removal time, just as a
            // deletion through sync does.
            if (np < 0) { del.put(key, now()); continue }
            s.put("", np)
            // Rotations are keyed by the new page number, so renumbering has to happen first.
            rot.optJSONObject(np.toString())?.let { rotateStroke(s, it.optDouble("")) }
            out.put(key, s)
        }
        // Only the strokes that were kept are written back, and the counter goes up.
        n.put("strokes", out).put("", n.optInt("") + 1)
        writeJson(nf, n)
    }

    /**
     * Turns a stroke a quarter turn onto a page of width wd: each point (x, y) becomes (wd − y,
     * x), rounded to two decimals. E.g. wd 600 and (100, 50) give (550, 100).
     */
    private fun rotateStroke(s: JSONObject, wd: Double) {
        fun r(v: Double) = Math.round(v * 100) / 100.0
        // Coordinates are copied into a mutable list, changed according to the stroke kind, and
        // put back as a new array.
        val arr = s.getJSONArray("")
        val px = MutableList(arr.length()) { arr.getDouble(it) }
        when (s.optString("")) {
            "" -> { for (i in listOf(0, 2)) { val x = px[i]; px[i] = r(wd - px[i + 1]); px[i + 1] = r(x) } }
            "txt" -> { val x = px[0]; px[0] = r(wd - px[1] - s.optDouble("", 0.0)); px[1] = r(x) }
            "" -> { var i = 0; while (i + 3 < px.size) { val x = px[i]; val y = px[i+1]; val w = px[i+2]; val h = px[i+3]
                // Rectangles of four values x, y, w, h become (wd − y − h, x, h, w), so width and
                // height swap. E.g. wd 600 and (10, 20, 30, 40) give (540, 10, 40, 30). Text
                // strokes likewise subtract a stored extent, and the default kind steps in threes,
                // leaving the third value of each group unchanged.
                px[i] = r(wd - y - h); px[i+1] = r(x); px[i+2] = h; px[i+3] = w; i += 4 } }
            else  -> { var i = 0; while (i + 1 < px.size) { val x = px[i]; px[i] = r(wd - px[i + 1]); px[i + 1] = r(x); i += 3 } }
        }
        // The rotated coordinates replace the old array in the stroke object itself, which the
        // caller then stores.
        s.put("", JSONArray(px))
    }

    // — Bilder —

    private fun imgPut(p: Parts): JSONObject {
        // A missing file part gives a 400 error.
        val f = p.file("file") ?: err("Kein Bild empfangen.")
        val bytes = f.readBytes()
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Decoding only the bounds reads the header for size and MIME type without allocating
        // pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)   // nur die Maße und den Typ lesen
        // The extension follows the detected MIME type, so a misnamed upload still gets the right
        // one; any other type is rejected.
        val ext = when (o.outMimeType) {
            "image/png" -> "png"; "image/jpeg" -> "jpg"; "image/gif" -> "gif"; "image/webp" -> ""
            else -> err("Das ist kein Bild (JPEG, PNG, GIF oder WebP).")
        }
        // The name is derived from the content, so uploading the same image twice reuses the
        // existing file.
        val name = "${sha1(bytes)}.$ext"         // gleiches Bild, gleicher Name
        val dst = Images.file(name)
        // An existing file is left untouched.
        if (!dst.isFile) dst.writeBytes(bytes)
        return JSONObject().put("src", name).put("", o.outWidth).put("", o.outHeight)
    }

    // — Notizbücher —

    private fun nbRoot() = dir("boards")
    /** Bereinigt einen Namen für Buch, Abschnitt oder Seite; höchstens 80 Zeichen, leer wird zu fb. */
    private fun clean(s: String, fb: String): String {
        // Matches of the two patterns become spaces, then the result is trimmed and leading dots
        // are removed, so names can never be hidden.
        var t = s.replace(Regex(""), " ").replace(Regex(""), " ").trim().trimStart('.')
        // Cut to 80 characters; a name that is blank afterwards becomes fb.
        if (t.length > 80) t = t.substring(0, 80)
        return t.ifBlank { fb }
    }
    private fun boardFile(rel: String): File {
        // Board paths have to start with NB; the rest, plus .board, is resolved under boards.
        if (!rel.startsWith(NB)) err("Ungültiger Pfad.")
        return File(nbRoot(), rel.removePrefix(NB) + ".board")
    }
    private fun boardMeta(rel: String): JSONObject {
        // A missing board gives a 404; the file's mtime in seconds is added to its meta.
        val f = boardFile(rel); if (!f.isFile) err("Nicht gefunden.", 404)
        val m = readJson(f); m.put("mtime", f.lastModified() / 1000); return m
    }
    /**
     * Folder meta is kept in a hidden file, which safeRel cannot reach and books never lists as a
     * page.
     */
    private fun dirMeta(d: File): JSONObject = readJson(File(d, ".meta.json"))
    /**
     * Creates the notebook and section folders with their meta if they are missing, and returns
     * the cleaned names that the folders really have.
     */
    private fun ensure(nb: String, sec: String): Pair<String, String> {
        val nbn = clean(nb, "Notizbuch")
        val f = File(nbRoot(), nbn)          // Notizbuch
        if (!f.isDirectory) {
            f.mkdirs()
            // The color index is the number of entries in boards modulo the palette size, counted
            // after mkdirs, so the new folder counts too.
            writeJson(File(f, ".meta.json"), JSONObject()
                .put("color", COLORS[nbRoot().listFiles()?.size?.let { it % COLORS.size } ?: 0])
                .put("order", now()))
        }
        // Section orders are fractional seconds, while notebook orders are whole seconds.
        val sn = clean(sec, "Allgemein")
        val s = File(f, sn)              // Abschnitt
        // For a section the count also includes the notebook's .meta.json file.
        if (!s.isDirectory) {
            s.mkdirs()
            writeJson(File(s, ".meta.json"), JSONObject()
                .put("color", COLORS[f.listFiles()?.size?.let { it % COLORS.size } ?: 0])
                .put("order", System.currentTimeMillis() / 1000.0))
        }
        // Callers build paths from these cleaned names and not from the raw input.
        return nbn to sn
    }
    /**
     * Three kinds: a bare notebook, a section (which creates its notebook as well), or, by
     * default, a page inside both.
     */
    private fun nbNew(b: JSONObject): JSONObject {
        val kind = b.optString("kind", "page")
        // This branch creates only a notebook folder and leaves an existing one unchanged.
        if (kind == "")  { val n = clean(b.optString("name"), "Notizbuch"); val d = File(nbRoot(), n)
            if (!d.isDirectory) {
                d.mkdirs()
                writeJson(File(d, ".meta.json"), JSONObject().put("color", COLORS[(nbRoot().listFiles()?.size ?: 0) % COLORS.size]).put("order", now()))
            }
            return JSONObject().put("path", "$NB$n") }
        // ensure cleans both names; the returned path uses the cleaned names.
        if (kind == "sec") { val (n, s) = ensure(b.optString(""), b.optString("name"))
            return JSONObject().put("path", "$NB$n/$s") }
        val (nb, sec) = ensure(b.optString("", "Notizbuch"), b.optString("sec", "Allgemein"))
        // The title is trimmed, defaults when blank, and is cut to 200 characters.
        val title = b.optString("title").trim().ifBlank { "Unbenannte Seite" }.take(200)
        val dir = File(nbRoot(), "$nb/$sec")
        // A requested file name is used as given only when clean would leave it unchanged.
        val requested = b.optString("file")
        var base = if (requested.isNotEmpty() && clean(requested, "") == requested) requested
                  else clean(title, "Seite")
        var n = base
        // Only generated names get a counter, e.g. title "Mathe" with Mathe.board present gives
        // "Mathe (2)". A valid requested name that already exists points to that board.
        if (requested.isEmpty() || clean(requested, "") != requested) {
            var i = 2; while (File(dir, "$n.board").exists()) n = "$base ($i)" .also { i++ }
        }
        val f = File(dir, "$n.board")
        // An existing board is never overwritten; new boards get a pattern from the four listed
        // ones, with dots as the default.
        if (!f.isFile)
            writeJson(f, JSONObject().put("title", title).put("created", now())
                .put("order", System.currentTimeMillis() / 1000.0)
                .put("", b.optString("").let { if (it in listOf("dots","grid","lines","plain")) it else "dots" }))
        // The path is the one that the file really has, counter included.
        return JSONObject().put("path", "$NB$nb/$sec/$n")
    }
    /**
     * Sets order = position + 1 for each path in the list. Bodies with exactly two slashes are
     * pages (Buch/Abschnitt/Seite); other bodies are notebook or section folders.
     */
    private fun nbOrder(paths: JSONArray) {
        for (i in 0 until paths.length()) {
            val rel = paths.optString(i)
            // Paths without the NB prefix are skipped without an error.
            if (!rel.startsWith(NB)) continue
            val body = rel.removePrefix(NB)
            when (body.count { it == '/' }) {
                // Orders set here are small integers, while new items get timestamps, so reordered
                // items sort before items that still have a timestamp order.
                2    -> { val f = boardFile(rel); if (f.isFile) writeJson(f, readJson(f).put("order", (i + 1))) }
                else -> { val d = File(nbRoot(), body); if (d.isDirectory) writeJson(File(d, ".meta.json"), dirMeta(d).put("order", (i + 1))) }
            }
        }
    }
    /**
     * Builds the notebook tree from folders: books contain sections, and sections contain pages
     * from their .board files.
     */
    private fun books(): JSONArray {
        val books = ArrayList<JSONObject>()
        // Hidden folders are skipped at every level.
        nbRoot().listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }?.forEach { nb ->
            val bm = dirMeta(nb)
            val secs = ArrayList<JSONObject>()
            nb.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }?.forEach { sec ->
                val sm = dirMeta(sec)
                val pages = ArrayList<JSONObject>()
                // A page's order falls back to its created time, and its title falls back to the
                // file name.
                sec.listFiles()?.filter { it.isFile && it.name.endsWith(".board") }?.forEach { f ->
                    val m = readJson(f)
                    val rel = "$NB${nb.name}/${sec.name}/${f.name.removeSuffix(".board")}"
                    val n = notesFile(rel)
                    pages.add(JSONObject().put("path", rel).put("title", m.optString("title", f.name.removeSuffix(".board")))
                        .put("order", m.optDouble("order", m.optDouble("created", 0.0))).put("created", m.optLong("created"))
                        .put("mtime", f.lastModified() / 1000)
                        .put("notesMtime", if (n.isFile) n.lastModified() / 1000 else 0L).put("", m.optString("", "dots")))
                }
                // Pages sort by order and then by creation time; sections and books sort by order
                // and then by name.
                secs.add(JSONObject().put("name", sec.name).put("color", sm.optString("color", ""))
                    .put("order", sm.optDouble("order", 0.0))
                    .put("pages", JSONArray(pages.sortedWith(compareBy({ it.optDouble("order") }, { it.optLong("created") })))))
            }
            books.add(JSONObject().put("name", nb.name).put("color", bm.optString("color", ""))
                .put("order", bm.optDouble("order", 0.0))
                .put("sections", JSONArray(secs.sortedWith(compareBy({ it.optDouble("order") }, { it.optString("name") })))))
        }
        return JSONArray(books.sortedWith(compareBy({ it.optDouble("order") }, { it.optString("name") })))
    }

    /**
     * Moves a page board into another section and moves its notes and links with it.
     */
    private fun nbMove(b: JSONObject): JSONObject {
        val src = b.optString("path"); val dest = b.optString("")
        // Slashes are counted over the whole path, NB prefix included: the source needs three and
        // the destination two.
        if (!src.startsWith(NB) || !dest.startsWith(NB) || src.count { it == '/' } != 3 || dest.count { it == '/' } != 2) err("Ungültiger Pfad.")
        val f = boardFile(src); val destDir = File(nbRoot(), dest.removePrefix(NB))
        if (!f.isFile || !destDir.isDirectory) err("Nicht gefunden.", 404)
        var rel = src
        // Within the same section nothing is renamed, and only the order is applied.
        if (f.parentFile?.canonicalPath != destDir.canonicalPath) {
            val base = f.name.removeSuffix(".board"); var name = base; var i = 2
            // A name clash in the target gets a counter, e.g. "Seite (2)".
            while (File(destDir, "$name.board").exists()) name = "$base ($i)".also { i++ }
            f.renameTo(File(destDir, "$name.board"))
            rel = "$dest/$name"
            // The notes file name depends on the path, so the notes are written under the new
            // digest, with the new path inside, and the old file is removed.
            val oldNote = notesFile(src)
            if (oldNote.isFile) {
                val note = readJson(oldNote).put("path", rel)
                val newNote = notesFile(rel)
                writeJson(newNote, note)
                oldNote.delete()
            }
            // Links that other notes hold to the old path are rewritten to the new one.
            relink(src, rel)
        }
        val order = b.optJSONArray("order")
        if (order != null) {
            val fixed = JSONArray()
            // The moved page's old path in the order list is replaced by its new path before
            // nbOrder runs.
            for (i in 0 until order.length()) fixed.put(if (order.optString(i) == src) rel else order.optString(i))
            nbOrder(fixed)
        }
        return JSONObject().put("path", rel)
    }

    /**
     * Rewrites link references in every notes file from one path to another.
     */
    private fun relink(from: String, to: String) {
        dir("notes").listFiles()?.forEach { f ->
            val text = try { f.readText() } catch (_: Exception) { return@forEach }
            if ("" !in text) return@forEach
            // Each file is parsed and its strokes are checked; a file that cannot be read is
            // skipped.
            val d = readJson(f)
            val strokes = d.optJSONObject("strokes") ?: return@forEach
            var changed = false
            for (key in strokes.keys()) {
                val ref = strokes.optJSONObject(key)?.optJSONObject("") ?: continue
                if (ref.optString("path") == from) { ref.put("path", to); changed = true }
            }
            // Only files that changed get their counter raised and are written back.
            if (changed) {
                d.put("", d.optInt("") + 1)
                writeJson(f, d)
            }
        }
    }

    /**
     * Lists every stroke in any notes file whose link points to path, with the source document,
     * page and text.
     */
    private fun backlinks(path: String): JSONObject {
        val links = JSONArray()
        dir("notes").listFiles()?.forEach { f ->
            val text = try { f.readText() } catch (_: Exception) { return@forEach }
            // Files whose raw text does not contain path are skipped before being parsed.
            if ("" !in text || path !in text) return@forEach
            val d = readJson(f)
            val strokes = d.optJSONObject("strokes") ?: return@forEach
            for (key in strokes.keys()) {
                val s = strokes.getJSONObject(key)
                val ref = s.optJSONObject("") ?: continue
                if (ref.optString("path") != path) continue
                links.put(JSONObject()
                    .put("from", d.optString("path"))
                    .put("page", s.optInt(""))
                    .put("text", s.optString("text"))
                    .put("", ref.optInt(""))
                    .put("img", s.optString("") == "img")
                    .put("", key))
            }
        }
        return JSONObject().put("links", links)
    }

    // — Gekennzeichnete Seiten und Stichwörter —

    private fun meta(b: JSONObject): JSONObject {
        // Updates meta.json with tags for each document and bookmarked pages, saves it and returns
        // the whole object.
        val f = File(root, "meta.json")
        val all = readJson(f)
        val docs = all.optJSONObject("docs") ?: JSONObject().also { all.put("docs", it) }
        val marks = all.optJSONArray("marks") ?: JSONArray().also { all.put("marks", it) }
        // Tags are replaced as a whole and never merged.
        if (b.has("tags")) {
            val path = b.optString("path")
            val e = docs.optJSONObject(path) ?: JSONObject().also { docs.put(path, it) }
            e.put("tags", b.getJSONArray("tags"))
        }
        b.optJSONObject("mark")?.let { m ->
            val next = JSONArray(); var hit = false
            for (i in 0 until marks.length()) {
                val x = marks.getJSONObject(i)
                // A mark is identified by path and page. A match is removed when remove is 1, and
                // otherwise kept, with its title updated when one is sent.
                if (x.optString("path") == m.optString("path") && x.optInt("page") == m.optInt("page")) {
                    hit = true
                    if (m.optInt("remove") != 1) { if (m.has("title")) x.put("title", m.optString("title")); next.put(x) }
                } else next.put(x)
            }
            // An unknown mark is appended unless it was a removal, e.g. marking page 3 twice
            // updates the existing entry instead of adding a second one.
            if (!hit && m.optInt("remove") != 1)
                next.put(JSONObject().put("path", m.optString("path")).put("page", m.optInt("page")).put("title", m.optString("title")))
            all.put("marks", next)
        }
        writeJson(f, all)
        return all
    }

    // — Suche in Dateipfaden und Textnotizen —

    private fun search(q0: String): JSONObject {
        // The query is trimmed and lowercased; anything shorter than two characters returns empty
        // lists.
        val q = q0.trim().lowercase()
        val docs = JSONArray(); val notesArr = JSONArray()
        if (q.length < 2) return JSONObject().put("docs", docs).put("notes", notesArr)
        // Reuses list(), so each search walks the whole library again.
        val idx = list().getJSONArray("files")
        for (i in 0 until idx.length()) {
            val fo = idx.getJSONObject(i)
            if (fo.getString("path").lowercase().contains(q))
                docs.put(JSONObject().put("path", fo.getString("path"))
                    .put("hits", JSONArray().put(JSONObject().put("page", 0).put("snip", "" + fo.getString("name") + ""))))
        }
        dir("notes").listFiles()?.forEach { f ->
            val d = readJson(f)
            val st = d.optJSONObject("strokes") ?: return@forEach
            for (k in st.keys()) {
                val s = st.getJSONObject(k)
                val t = s.optString("text"); val lt = t.lowercase(); val at = lt.indexOf(q)
                // Only txt strokes are searched, and the result stops at 60 note hits.
                if (s.optString("") == "txt" && at >= 0 && notesArr.length() < 60)
                    // The snippet runs from 30 characters before the match to 40 after it, clipped
                    // to the text, e.g. a match at 50 with query length 4 gives characters 20 to
                    // 94.
                    notesArr.put(JSONObject().put("path", d.optString("path")).put("page", s.optInt(""))
                        .put("snip", t.substring(maxOf(0, at - 30), minOf(t.length, at + q.length + 40))))
            }
        }
        return JSONObject().put("docs", docs).put("notes", notesArr)
    }

    // — Tonaufnahmen —

    private fun audioList(path: String): JSONObject {
        // Returns the recordings for one path whose audio file still exists, each with its size in
        // bytes.
        val map = readJson(File(root, "audio.json"))
        val recs = JSONArray()
        val ks = map.keys()
        while (ks.hasNext()) {
            val k = ks.next(); val r = map.getJSONObject(k)
            if (r.optString("path") == path && File(dir("audio"), k + "").isFile)
                // The record is copied before size is added, so the map that was read stays
                // unchanged.
                recs.put(JSONObject(r.toString()).put("size", File(dir("audio"), k + "").length()))
        }
        return JSONObject().put("recs", recs)
    }

    /** Zerlegt ein Multipart-Formular: Textteile landen im Speicher,
     *  Dateiteile in einem temporären Ordner, den close() wieder löscht. */
    private class Parts(form: RequestBody) {
        private val tmp: File
        val texts = HashMap<String, String>()
        val files = ArrayList<Triple<String, String, File>>()
        init {
            // Each form gets its own folder under root/tmp, named by nanoTime. A body that is not
            // multipart yields no parts.
            tmp = File(root, "tmp/${System.nanoTime()}").apply { mkdirs() }
            (form as? MultipartBody)?.parts?.forEachIndexed { i, part ->
                val cd = part.headers?.get("Content-Disposition") ?: ""
                // name and filename come from the quoted values in Content-Disposition; a part
                // without filename is a text part.
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: ""
                val fn = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                // Text parts are read fully as UTF-8; when a name repeats, the last value wins.
                if (fn == null) {
                    val buf = Buffer(); part.body.writeTo(buf); texts[name] = buf.readUtf8()
                } else {
                    // File parts are stored by their index, so repeated names and their order are
                    // kept.
                    val f = File(tmp, "$i.bin")
                    f.sink().buffer().use { part.body.writeTo(it) }
                    files.add(Triple(name, fn, f))
                }
            }
        }
        fun text(n: String) = texts[n] ?: ""
        /**
         * file returns the first part with that name; files returns all of them in form order.
         */
        fun file(n: String): File? = files.firstOrNull { it.first == n }?.third
        fun files(n: String): List<Pair<String, File>> = files.filter { it.first == n }.map { it.second to it.third }
        /**
         * Deletes all temp files; Files returned by file or files cannot be used after this.
         */
        fun close() { tmp.deleteRecursively() }
    }
}
