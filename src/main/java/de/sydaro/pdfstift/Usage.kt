/*
 * Records anonymized usage events in a queue capped at 400, mirrored to preferences under
 * "usageQ", and uploads them in batches. Each tracked event is added and saved under a lock on the
 * queue, then reschedules a flush 15 seconds later, so a burst of events leads to one upload. A
 * flush takes up to 300 events off the queue before sending and puts them back at the front if
 * sending fails. The report path flushes first, then loads a 30-day text report and shows it in a
 * dialog.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object Usage {
    private val eventQueue = ArrayList<JSONObject>()
    private var loaded = false
    private var job: Job? = null

    /** Masks quoted text, file names and paths, and caps the length. */
    private fun anon(s: String): String {
        // Text in „…“ quotes is blanked, so "Öffne „Rechnung“" becomes "Öffne „…“".
        var t = s.replace(Regex("„[^“]*“"), "„…“")
        t = t.replace(Regex("[^\\s/]+\\.(pdf|docx?|pptx?|xlsx?)", RegexOption.IGNORE_CASE), "[Datei]")
        // Runs after the file-name step, so "/sdcard/Docs/x.pdf" first becomes
        // "/sdcard/Docs/[Datei]" and then "…/[Datei]"; the greedy match reaches the last slash in
        // a run without spaces.
        t = t.replace(Regex("/[^\\s]*/"), "…/")
        return t.take(200)
    }

    fun track(k: String, n: String, ms: Long? = null, x: String? = null) {
        // Any exception while building or storing the event is swallowed, so tracking never breaks
        // the calling code.
        runCatching { add(k, n, ms, x) }
    }

    private fun add(kind: String, name: String, ms: Long?, extra: String?) {
        if (!Settings.usage) return
        val ev = JSONObject()
            .put("t", System.currentTimeMillis() / 1000)
            .put("k", kind)
            .put("n", anon(name))
        if (ms != null) ev.put("ms", ms)
        if (!extra.isNullOrEmpty()) ev.put("x", anon(extra))
        synchronized(eventQueue) {
            load()
            eventQueue.add(ev)
            // Drops the oldest events first once the cap is passed.
            while (eventQueue.size > 400) eventQueue.removeAt(0)
            save()
        }
        // Each new event cancels the pending flush and starts the 15-second wait again.
        job?.cancel()
        job = Store.scope.launch {
            delay(15000)
            flush()
        }
    }

    private fun load() {
        if (loaded) return
        // Set before parsing, so a corrupt stored value is read only once and the queue keeps
        // whatever was parsed before the error.
        loaded = true
        try {
            val arr = JSONArray(Store.prefs().getString("usageQ", "[]"))
            for (i in 0 until arr.length()) eventQueue.add(arr.getJSONObject(i))
        } catch (_: Exception) {}
    }

    private fun save() {
        Store.prefs().edit().putString("usageQ", JSONArray(eventQueue).toString()).apply()
    }

    suspend fun flush() {
        val batch: List<JSONObject>
        synchronized(eventQueue) {
            load()
            batch = eventQueue.take(300)
            // The batch leaves the queue before the network call, so events added meanwhile queue
            // up behind it; on failure the batch goes back in at index 0, keeping its order.
            eventQueue.subList(0, batch.size).clear()
            save()
        }
        if (batch.isEmpty()) return
        try {
            val body = JSONObject().put("ev", JSONArray(batch)).put("dev", "Android").put("v", "1.0.235")
            Api.post("usage", body)
        } catch (e: Exception) {
            // API errors other than 401 drop the batch; everything else puts it back
            if (e is Api.ApiError && e.code != 401) return
            synchronized(eventQueue) {
                eventQueue.addAll(0, batch)
                save()
            }
        }
    }

    fun flushSoon() {
        Store.scope.launch { flush() }
    }

    /** Fetches the usage report from the server and shows it with copy and share options. */
    fun report(a: Activity) {
        val prog = Ui.Progress(a, "Bericht wird erstellt …")
        Store.scope.launch {
            flush()
            // Any failure gives null, which is then shown as the no-connection alert.
            val text = try {
                Api.text("usagereport", mapOf("days" to "30"))
            } catch (e: Exception) {
                null
            }
            // The progress dialog closes before either outcome is shown.
            prog.close()
            if (text == null) {
                Ui.alert(a, "Kein Bericht", "Der Bericht ließ sich nicht laden – ist Internet da?")
                return@launch
            }
            val tv = TextView(a).apply {
                this.text = text
                setTextIsSelectable(true)
                textSize = 12f
                typeface = Typeface.MONOSPACE
                setPadding(Ui.dp(a, 16f), Ui.dp(a, 8f), Ui.dp(a, 16f), 0)
            }
            AlertDialog.Builder(a)
                .setTitle("Bericht für Verbesserungen")
                .setView(ScrollView(a).apply { addView(tv) })
                .setPositiveButton("Kopieren") { _, _ ->
                    val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("PDF-Stift Bericht", text))
                    Ui.toast(a, "Bericht kopiert – jetzt im Chat einfügen.")
                }
                .setNeutralButton("Weitergeben") { _, _ ->
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                    a.startActivity(Intent.createChooser(send, "Bericht weitergeben"))
                }
                .setNegativeButton("Schließen", null)
                .show()
        }
    }
}
