/*
 * Records mono AAC audio from the microphone into filesDir/audio while a document is open, and
 * stamps elements created during the recording with the recording id and elapsed milliseconds. The
 * shared fields active, id, path, t0 and epoch are set together by start() and cleared by stop(),
 * so tag() and ms() only have an effect in between. stop() adds a job to the "audioPending" JSON
 * list in the preferences and starts an upload. uploadPending() sends each queued file as a
 * multipart form and writes back only the jobs that failed or were newly added.
 */
package de.sydaro.pdfstift

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Audio-Aufnahme zu einer Mitschrift: MediaRecorder → AAC in filesDir/audio.
 *  Wartende Aufnahmen landen in der Liste `audioPending` (path/id/t/dur)
 *  und werden per audioput hochgeladen. */
object Rec {
    /**
     * Gates start, stop, tag and ms; only start() and stop() change it.
     */
    var active = false
        private set
    var id = ""
        private set
    var path = ""
        private set
    private var t0 = 0L
    private var epoch = 0L
    private var mr: MediaRecorder? = null
    private var file: File? = null

    /** Wird bei Start und Stopp der Aufnahme aufgerufen. */
    var onChange: () -> Unit = {}

    fun dir(ctx: Context): File = File(ctx.filesDir, "audio").apply { mkdirs() }
    /**
     * Sixteen random characters from a 36-character alphabet; the id is also the file name before
     * ".m4a".
     */
    fun newId(): String = (1..16).map { "abcdefghijklmnopqrstuvwxyz0123456789"[(Math.random() * 36).toInt()] }.joinToString("")
    /**
     * Uses the monotonic clock, so a change of the wall clock does not skew the offset; returns 0
     * when idle.
     */
    fun ms(): Long = if (active) SystemClock.elapsedRealtime() - t0 else 0L

    /** Startet die Aufnahme; null = ok, sonst die Fehlermeldung für den Toast. */
    fun start(ctx: Context, docPath: String): String? {
        if (active) return null
        val aid = newId()
        val f = File(dir(ctx), "$aid.m4a")
        val m = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            m.setAudioSource(MediaRecorder.AudioSource.MIC)
            m.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            m.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            m.setAudioChannels(1)
            m.setAudioSamplingRate(32000)
            m.setAudioEncodingBitRate(48000)   // Sprach-Bitrate: klein
            m.setOutputFile(f.path)
            m.prepare(); m.start()
            // State is assigned only after prepare() and start() succeed, so a failed start leaves
            // Rec idle.
            mr = m; file = f; id = aid; path = docPath
            t0 = SystemClock.elapsedRealtime()
            // Wall-clock start time in milliseconds; the upload sends it in seconds (t / 1000).
            epoch = System.currentTimeMillis()
            active = true
            onChange()
            null
        } catch (e: Exception) {
            // The recorder is released and the partial file removed, and the message is returned
            // for the caller.
            try { m.release() } catch (_: Exception) {}
            f.delete()
            "Die Aufnahme konnte nicht starten (${e.message ?: "Mikrofon belegt?"})."
        }
    }

    /** Verknüpft ein gerade entstehendes Element mit der laufenden Aufnahme. */
    fun tag(s: JSONObject, docPath: String): JSONObject {
        // An element started 12.5 s into the recording gets "au": [id, 12500]; other documents and
        // already tagged elements stay unchanged.
        if (active && docPath == path && !s.has("au")) s.put("au", JSONArray(listOf(id, ms())))
        return s
    }

    /** Beendet die Aufnahme und stellt sie in die Upload-Liste. */
    fun stop() {
        if (!active) return
        // Read before active is cleared, because ms() returns 0 afterwards.
        val dur = ms()
        try { mr?.stop() } catch (_: Exception) {}
        try { mr?.release() } catch (_: Exception) {}
        mr = null; active = false
        val f = file
        // A missing or empty file is not queued, but onChange still fires.
        if (f != null && f.isFile && f.length() > 0) {
            val p = pending()
            p.put(JSONObject().put("id", id).put("path", path).put("t", epoch).put("dur", dur))
            Store.prefs().edit().putString("audioPending", p.toString()).apply()
            Store.scope.launch { uploadPending(f.parentFile!!) }
        }
        onChange()
    }

    /**
     * A corrupt stored value yields an empty list, not an exception.
     */
    fun pending(): JSONArray = try { JSONArray(Store.prefs().getString("audioPending", "[]")) }
                               catch (e: Exception) { JSONArray() }

    /** Schiebt wartende Aufnahmen nach. */
    suspend fun uploadPending(dir: File) {
        val rest = JSONArray()
        val p = pending()
        for (i in 0 until p.length()) {
            val job = p.getJSONObject(i)
            val f = File(dir, job.optString("id") + ".m4a")
            if (!f.isFile) continue   // Datei weg → erledigt
            val ok = try {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("path", job.optString("path"))
                    .addFormDataPart("id", job.optString("id"))
                    .addFormDataPart("t", (job.optLong("t") / 1000).toString())
                    .addFormDataPart("dur", job.optLong("dur").toString())
                    .addFormDataPart("file", f.name,
                        f.asRequestBody("audio/mp4".toMediaType()))
                    .build()
                // Any exception from postForm marks the job as failed.
                Api.postForm("audioput", body)
                true
            } catch (e: Exception) { false }
            if (!ok) rest.put(job)   // Fehler → bleibt, neuer Versuch beim nächsten Lauf
        }
        // Recordings queued while this run was sending stay in the list.
        val seen = (0 until p.length()).map { p.getJSONObject(it).optString("id") }.toSet()
        pending().let { n -> for (i in 0 until n.length()) if (n.getJSONObject(i).optString("id") !in seen) rest.put(n.getJSONObject(i)) }
        // Replaces the whole stored list, so sent jobs and jobs whose file is gone are dropped.
        Store.prefs().edit().putString("audioPending", rest.toString()).apply()
    }
}
