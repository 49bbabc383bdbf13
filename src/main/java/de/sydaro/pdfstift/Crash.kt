package de.sydaro.pdfstift

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Absturz-/Fehler-Melder. Uncaught-Crashes der App landen lokal in
 * filesDir/crash.txt und werden über sendPending() an api.php?a=applog
 * gemeldet. Fehlermeldungen, die die App selbst sieht, gehen direkt über
 * report() raus.
 */
object Crash {
    private lateinit var file: File

    fun init(ctx: Context) {
        file = File(ctx.filesDir, "crash.txt")
        // The earlier handler is kept and called afterwards, so the normal crash path (app exit or
        // system dialog) still runs after the file is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val txt = "Version 1.0.235 · Android ${Build.VERSION.RELEASE} (${Build.MANUFACTURER} ${Build.MODEL}) · Thread ${t.name}\n${e.stackTraceToString().take(9000)}"
                // writeText overwrites the file, so only the most recent crash is kept.
                file.writeText(txt)
            } catch (_: Throwable) {}
            // den Standard-Pfad weiterlaufen lassen (App beenden / Dialog des Systems)
            prev?.uncaughtException(t, e)
        }
    }

    /** Meldung im Hintergrund senden (what = kurze Einordnung). */
    fun report(what: String, e: Throwable?) {
        // Null when there is no exception; otherwise the class name and message, cut to 160
        // characters.
        val errKey = e?.let { (it.javaClass.simpleName + ": " + (it.message ?: "")).take(160) }
        Usage.track("err", what, null, errKey)
        val trace = e?.stackTraceToString()?.take(4000) ?: ""
        val txt = "Version 1.0.235 · ${Build.MANUFACTURER} ${Build.MODEL} · Hinweis: $what\n" + trace
        Store.scope.launch { send(txt) }
    }

    /** Liegt ein gespeicherter Absturz vor? */
    fun hadCrash(): Boolean = ::file.isInitialized && file.isFile

    /** Gespeicherten Absturz melden und bei Erfolg löschen. */
    suspend fun sendPending() {
        // Needs init() to have run first, or the lateinit file throws on access.
        val f = file
        if (!f.isFile) return
        val txt = "ABSTURZ\n" + f.readText()
        // The file is removed only after a successful send, so a failed attempt is retried on a
        // later call.
        if (send(txt)) f.delete()
    }

    suspend fun send(txt: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Api.http.newCall(
                Request.Builder()
                    .url(Api.BASE + "api.php?a=applog")
                    .header("X-PDFStift", "1")
                    .post(txt.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                    .build()
            ).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            // Network and HTTP errors come back as false instead of throwing, so callers keep the
            // crash file.
            false
        }
    }
}
