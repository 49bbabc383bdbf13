/*
 * Routes the app's server calls either over OkHttp to the server's api.php or, when the stored
 * mode is "offline", to LocalApi. init must run first: it opens the "api" preferences, initialises
 * LocalApi and builds the shared client, whose cookie jar keeps cookies as a JSON array of cookie
 * strings in those preferences. Requests are built from BASE, with the action in query parameter
 * "a". JSON replies go through exec, which turns unsuccessful status codes into ApiError. File
 * transfers run on the IO dispatcher, stream in 256 KB chunks and report progress through a
 * callback.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-Brücke zur api.php des Servers.
 * Cookies werden in den prefs ("cookies") gespeichert und bei jeder Anfrage mitgeschickt;
 * Antworten sind JSON, Dateien werden gestreamt.
 */
object Api {
    /** Feste Basisadresse des Servers. */
    private const val OWN = "https://pdfstift.example/"
    /**
     * This is read from the preferences on every access, so a server saved with setMode applies to
     * the next request without rebuilding the client; an empty stored value falls back to OWN.
     */
    val BASE: String
        get() = prefs.getString("server", "")?.ifEmpty { null } ?: OWN
    /**
     * Every request URL built by url() starts from this value.
     */
    private val API get() = BASE + "api.php"
    /** Gespeicherte Betriebsart oder "" (noch nicht gewählt). */
    val mode: String
        get() = prefs.getString("mode", "") ?: ""

    /** Modus und Server speichern; gespeicherte Cookies werden dabei verworfen. */
    fun setMode(mode: String, server: String = "") {
        var s = server.trim()
        if (s.isNotEmpty()) {
            if (!s.startsWith("http")) s = "https://$s"
            s = s.trimEnd('/') + "/"
        }
        // Removing "cookies" stops a session stored for the previous server from being sent with
        // requests to the newly chosen one.
        prefs.edit().putString("mode", mode).putString("server", s)
            .remove("cookies").apply()
    }
    /** Adresse der Hilfeseite. */
    val HELP get() = BASE + "hilfe.html"
    /**
     * This is set only by init; any request made before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var http: OkHttpClient
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        // prefs has to be assigned first, because mode, BASE and the cookie jar all read from it.
        prefs = ctx.getSharedPreferences("api", Context.MODE_PRIVATE)
        LocalApi.init(ctx)
        http = OkHttpClient.Builder()
            .cookieJar(object : CookieJar {
                override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                    // Gespeicherte Cookies nach Namen zusammenführen, neue ersetzen gleichnamige.
                    val keep = load(url).associateBy { it.name }.toMutableMap()
                    for (c in cookies) keep[c.name] = c
                    // Each cookie is stored as its Cookie.toString() text; load() and
                    // cookieStrings() read the same format.
                    prefs.edit().putString("cookies", JSONArray(keep.values.map { it.toString() }).toString()).apply()
                }
                override fun loadForRequest(url: HttpUrl): List<Cookie> = load(url)
                private fun load(url: HttpUrl): List<Cookie> {
                    // A missing key means no cookies have been saved yet.
                    val raw = prefs.getString("cookies", null) ?: return emptyList()
                    val arr = JSONArray(raw)
                    // Each string is parsed against the request URL, and strings that Cookie.parse
                    // rejects with null are skipped.
                    return (0 until arr.length()).mapNotNull { Cookie.parse(url, arr.getString(it)) }
                }
            })
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(600, TimeUnit.SECONDS)
            .build()
    }

    /**
     * code holds the HTTP status, or a status-like value chosen here, such as 404 or 501 for
     * failures that happen offline.
     */
    class ApiError(message: String, val code: Int) : IOException(message)

    fun clearCookies() = prefs.edit().remove("cookies").apply()
    // Gespeicherte Cookies als Texte; bei Fehlern eine leere Liste.
    fun cookieStrings(): List<String> = try {
        /**
         * A missing key is read as an empty array. Unreadable JSON also gives an empty list,
         * through the catch.
         */
        val a = JSONArray(prefs.getString("cookies", null) ?: "[]")
        (0 until a.length()).map { a.getString(it) }
    } catch (e: Exception) { emptyList() }

    internal fun url(action: String, params: Map<String, String> = emptyMap()): HttpUrl {
        // Example: url("list", mapOf("folder" to "x")) gives BASE + "api.php?a=list&folder=x". The
        // builder encodes the parameter values.
        val b = API.toHttpUrl().newBuilder().addQueryParameter("a", action)
        for ((k, v) in params) b.addQueryParameter(k, v)
        return b.build()
    }

    internal fun exec(req: Request): JSONObject =
        http.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // A body that is empty or not JSON becomes an empty object. A successful call then
            // returns {}, and a failed one uses the message "Fehler <code>".
            val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
            if (!res.isSuccessful) throw ApiError(json.optString("error", "Fehler ${res.code}"), res.code)
            json
        }

    /** GET /api.php?a=... → JSON-Antwort (oder Fehler). */
    suspend fun get(action: String, params: Map<String, String> = emptyMap()): JSONObject =
        withContext(Dispatchers.IO) {
            // The offline check runs on each call, so a mode change takes effect immediately.
            if (offline) LocalApi.get(action, params)
            else exec(Request.Builder().url(url(action, params)).build())
        }

    /** Wie get(), liefert aber Rohtext. */
    suspend fun text(action: String, params: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) {
            // Only the action is passed on to LocalApi.text; params is not used offline.
            if (offline) LocalApi.text(action)
            else http.newCall(Request.Builder().url(url(action, params)).header("X-PDFStift", "1").build()).execute().use { res ->
                val body = res.body?.string().orEmpty()
                // Unlike exec, the error body is not read for a message.
                if (!res.isSuccessful) throw ApiError("Fehler ${res.code}", res.code)
                body
            }
        }

    /** POST mit JSON-Body. */
    suspend fun post(action: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        if (offline) return@withContext LocalApi.post(action, body)
        // The X-PDFStift header is sent by text, post, postForm and convert, but not by get or
        // download.
        val req = Request.Builder().url(url(action)).header("X-PDFStift", "1")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        exec(req)
    }

    /** POST mit multipart/form-data. */
    suspend fun postForm(action: String, form: okhttp3.RequestBody): JSONObject =
        withContext(Dispatchers.IO) {
            if (offline) return@withContext LocalApi.postForm(action, form)
            exec(Request.Builder().url(url(action)).header("X-PDFStift", "1").post(form).build())
        }

    /** PDF streamen (Download/URL) nach [dest]. progress(bytesRead, total) for UI feedback. */
    suspend fun download(path: String, dest: File, progress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        // The offline branch hands dest and progress straight to LocalApi.
        if (offline) return@withContext LocalApi.download(path, dest, progress)
        val req = Request.Builder().url(url("pdf", mapOf("path" to path))).build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                throw ApiError(if (res.code == 401) "Bitte anmelden." else "Download fehlgeschlagen (${res.code})", res.code)
            }
            val body = res.body ?: throw IOException("Leere Antwort")
            // contentLength is -1 when the server sends no length, and that -1 is passed to
            // progress as total.
            val total = body.contentLength()
            dest.parentFile?.mkdirs()
            // Bytes go to "<dest>.part" first, so dest only appears once the stream has ended
            // without an exception.
            val tmp = File(dest.path + ".part")
            body.byteStream().use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(1 shl 18)
                    var read: Long = 0
                    var lastTick = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        // A tick fires once more than 524288 bytes have arrived since the last
                        // tick; with full 262144-byte reads that is every third read.
                        if (read - lastTick > (1 shl 19)) {  // ~512 KB between UI ticks
                            lastTick = read
                            progress(read, total)
                        }
                    }
                    // This final call always reports the complete byte count, even when no tick
                    // fired inside the loop.
                    progress(read, total)
                }
            }
            // Erst nach vollständigem Download die .part-Datei in die endgültige Datei umbenennen.
            if (!tmp.renameTo(dest)) { dest.delete(); tmp.renameTo(dest) }
        }
    }

    /** Beliebige URL nach [dest] streamen. Offline werden Adressen unter [BASE] aus
     *  [LocalApi] geholt. */
    suspend fun fetchFile(fullUrl: String, dest: File, progress: (Long, Long) -> Unit) =
        withContext(Dispatchers.IO) {
            // Offline, only addresses under BASE are served from LocalApi; any other URL is still
            // fetched over the network.
            if (offline && fullUrl.startsWith(Api.BASE)) {
                if (!LocalApi.fetch(fullUrl, dest)) throw ApiError("Auf diesem Tablet nicht vorhanden.", 404)
                return@withContext
            }
            // Online, this writes straight into dest with no .part file and calls progress after
            // every read.
            http.newCall(Request.Builder().url(fullUrl).build()).execute().use { res ->
                if (!res.isSuccessful) throw ApiError("Download fehlgeschlagen (${res.code})", res.code)
                val body = res.body ?: throw IOException("Leere Antwort")
                val total = body.contentLength()
                dest.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    dest.outputStream().use { out ->
                        val buf = ByteArray(1 shl 18)
                        var read: Long = 0
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); read += n
                            progress(read, total)
                        }
                    }
                }
            }
        }

    /** Beliebige URL als JSON holen, ohne Cache. */
    suspend fun fetchJson(fullUrl: String): JSONObject = withContext(Dispatchers.IO) {
        // There is no offline branch, so this always goes to the network. Errors and non-JSON
        // bodies are handled as in exec.
        exec(Request.Builder().url(fullUrl).header("Cache-Control", "no-cache").build())
    }

    /** Datei serverseitig zu einem PDF umwandeln lassen und es nach [dest] streamen.
     *  Nur online. Liefert die Anzahl geschriebener Bytes. */
    suspend fun convert(src: File, name: String, dest: File): Long = withContext(Dispatchers.IO) {
        // Offline conversion is refused with code 501 before any request is built.
        if (offline) throw ApiError("Word, Excel und PowerPoint umwandeln geht nur mit eigenem Server (Online).", 501)
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, src.asRequestBody("application/octet-stream".toMediaType())).build()
        val req = Request.Builder().url(url("convert")).header("X-PDFStift", "1").post(form).build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) {
                // The message comes from the JSON "error" field if present, otherwise from a
                // generic text with the status code.
                val msg = try { JSONObject(res.body?.string().orEmpty()).optString("error", "Umwandeln fehlgeschlagen (${res.code})") } catch (e: Exception) { "Umwandeln fehlgeschlagen (${res.code})" }
                throw ApiError(msg, res.code)
            }
            // copyTo returns the number of bytes copied, which becomes the result of convert.
            res.body?.byteStream()?.use { input -> dest.outputStream().use { input.copyTo(it) } }
                ?: throw IOException("Leere Antwort")
        }
    }

    /** Eine PDF in den serverseitigen Ordner [folder] hochladen. */
    suspend fun upload(folder: String, name: String, file: File): JSONObject = postForm("upload",
        MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("folder", folder)
            .addFormDataPart("files[]", name, file.asRequestBody("application/pdf".toMediaType()))
            .build())

    /** true = Anfragen gehen an [LocalApi] statt ans Netz. */
    val offline: Boolean get() = mode == "offline"

    /** Ist eine Betriebsart gewählt? */
    val configured: Boolean
        get() = mode != ""
}
