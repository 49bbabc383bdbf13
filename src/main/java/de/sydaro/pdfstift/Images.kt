package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

// Bilder vom Server, im Speicher und als Datei zwischengespeichert.
// Cache: filesDir/images/<src>, einmal geladen bleibt die Datei liegen.
object Images {
    private val mem = HashMap<String, Bitmap>()
    private val loading = HashSet<String>()
    private lateinit var dir: File

    var onLoaded: () -> Unit = {}   // wird aufgerufen, sobald ein Bild nachgeladen wurde

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "images").also { it.mkdirs() }
    }

    fun file(src: String): File {
        val f = File(dir, src)
        // Comparing canonical paths with a trailing separator rejects names such as "../x" or
        // absolute paths that would resolve outside the cache folder.
        if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Ungültiger Bildname: $src")
        }
        return f
    }

    fun get(src: String): Bitmap? {
        mem[src]?.let { return it }
        val f = try { file(src) } catch (_: IllegalArgumentException) { return null }
        if (f.isFile) {
            BitmapFactory.decodeFile(f.path)?.let { mem[src] = it; return it }
            // A cached file that does not decode is dropped, so the download below fetches it anew.
            f.delete()
        }
        // The loading set allows only one download per name at a time; it is removed even after a
        // failure, so a later get retries.
        if (loading.add(src)) Store.scope.launch {
            try { bytes(src) } catch (_: Exception) {}
            loading.remove(src)
            // Listeners are notified only when the download produced a file that decodes; else a
            // redraw would start the next download at once.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file(src).path, o)
            if (o.outWidth > 0) onLoaded()
        }
        return null
    }

    // Bytes eines Bildes (Cache oder Server).
    suspend fun bytes(src: String): ByteArray {
        val f = file(src)
        if (f.isFile) return f.readBytes()
        val data = withContext(Dispatchers.IO) {
            Api.http.newCall(
                Request.Builder().url(Api.BASE + "api.php?a=img&src=" + URLEncoder.encode(src, "UTF-8")).build()
            ).execute().use { r ->
                if (!r.isSuccessful) throw Api.ApiError("Bild fehlt", r.code)
                r.body!!.bytes()
            }
        }
        // Written only after a successful response, so failed requests leave no cache file.
        f.writeBytes(data)
        return data
    }
}
