/*
 * Supplies thumbnail bitmaps for library files through three layers: an in-memory LRU cache, JPEG
 * files under the app's thumbs directory, and finally a server download or a local render of page
 * one. get returns a memory hit at once, otherwise it starts one background load per key and
 * delivers the bitmap through the callback. init must run before any load, because load reads dir
 * and app.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.LruCache
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Seitenvorschaubilder. Bevorzugt wird das vom Server gelieferte Vorschaubild
 * (api.php?a=thumb); sonst rendert die App die erste Seite lokal.
 */
object Thumbs {
    private lateinit var app: Context
    private lateinit var dir: File
    /**
     * Bounded by total bitmap bytes, 24 MiB, rather than by entry count.
     */
    private val mem = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(k: String, v: Bitmap) = v.byteCount
    }
    /**
     * Keys whose load is in flight, so the same thumbnail is never fetched twice at once.
     */
    private val busy = HashSet<String>()
    // ein einziger Render-Thread — nie zwei Renderings gleichzeitig
    private val render = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    fun init(ctx: Context) {
        app = ctx.applicationContext
        dir = File(ctx.filesDir, "thumbs").apply { mkdirs() }
    }

    private fun key(f: LibFile): String {
        val h = MessageDigest.getInstance("SHA-1")
            .digest(f.path.toByteArray()).joinToString("") { "%02x".format(it) }
        // Appending mtime gives an edited file a new key, so its stale memory and disk entries are
        // simply never hit again.
        return "$h-${f.mtime}"
    }

    /** Sofort aus dem Speicher-Cache oder null — fehlendes wird im Hintergrund geholt und per cb geliefert */
    fun get(f: LibFile, cb: (Bitmap) -> Unit): Bitmap? {
        val k = key(f)
        mem.get(k)?.let { return it }
        // add returns false while the key is loading, so repeat calls just return null and only
        // the first caller's callback gets the bitmap.
        if (!busy.add(k)) return null
        Store.scope.launch {
            val b = try { load(f, k) } catch (_: Throwable) { null }
            // Cleared even after a failed load, so a later get can retry.
            busy.remove(k)
            if (b != null) { mem.put(k, b); cb(b) }
        }
        return null
    }

    private suspend fun load(f: LibFile, k: String): Bitmap? {
        val disk = File(dir, "$k.jpg")
        if (disk.isFile) return withContext(Dispatchers.IO) {
            BitmapFactory.decodeFile(disk.path)
        }
        // 1) Vorschaubild vom Server
        if (f.thumb) {
            val bytes = withContext(Dispatchers.IO) {
                try {
                    Api.http.newCall(Request.Builder()
                        .url(Api.BASE + "api.php?a=thumb&path=" +
                            URLEncoder.encode(f.path, "UTF-8"))
                        .build()).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
                } catch (_: Exception) { null }
            }
            // Null means the request threw, returned a non-success status or had no body, so local
            // rendering is tried instead.
            if (bytes != null) {
                withContext(Dispatchers.IO) { disk.writeBytes(bytes) }
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }
        // Without a local PDF there is no thumbnail, and nothing is cached.
        val pdf = Store.pdfFile(f.path).takeIf { it.isFile } ?: return null

        // 2) erste Seite lokal rendern und als JPEG ablegen
        return withContext(render) {
            val src = PdfSource(app, pdf)
            try {
                val (w, h) = src.size(0)
                val W = 360
                // Height follows the page aspect ratio, clamped to 100..800; a 595 by 842 page
                // gives 360*842/595 ≈ 509.
                val H = (W * h / w).toInt().coerceIn(100, 800)
                val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
                bmp.eraseColor(Color.WHITE)
                src.render(0, bmp, 0, 0, W, H)
                disk.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 82, it) }
                bmp
            } finally { src.close() }
        }
    }
}
