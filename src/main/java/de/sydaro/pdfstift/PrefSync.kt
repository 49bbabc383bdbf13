package de.sydaro.pdfstift

import android.content.SharedPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Haelt die App-Einstellungen im Server-Datenraum synchron — gesammelt nach kurzer Pause. */
object PrefSync {
    private val KEYS = setOf(
        "tbDock", "tbFx", "tbFy", "tool", "penColor", "hlColor", "txColor", "txKind",
        "shColor", "shKind", "ttColor", "ttSize", "penWi", "hlWi", "shWi",
        "finger", "fingerB", "favs", "thumbPos", "thumbs", "grid", "libMode", "lowlat",
        "laserFinger", "ttBg", "ttBo", "offlineAll"
    )

    /**
     * Set only while startup writes server values, so the listener does not schedule a push for
     * values that just came from the server.
     */
    private var applying = false
    private var job: Job? = null
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (!applying && key in KEYS) schedule()
    }

    fun init() { Store.prefs().registerOnSharedPreferenceChangeListener(listener) }

    private fun schedule() {
        // Each change restarts the timer, so a burst of changes gives one push, 3 s after the last
        // one.
        job?.cancel()
        job = Store.scope.launch { delay(3000); push() }
    }

    private fun collect(): JSONObject {
        val o = JSONObject()
        for ((k, v) in Store.prefs().all) {
            if (k !in KEYS || v == null) continue
            // A type prefix lets startup restore the right type, e.g. a Float 2.5 becomes "f:2.5".
            val typed = when (v) {
                is Boolean -> "b:$v"
                is Int -> "i:$v"
                is Long -> "l:$v"
                is Float -> "f:$v"
                else -> "s:$v"
            }
            o.put(k, typed)
        }
        return o
    }

    /** Das app-Objekt unter "prefs" an den Server senden. */
    suspend fun push() {
        // On failure prefsSynced stays false, so the next startup asks the server again.
        try { Api.post("prefs", JSONObject().put("app", collect())) } catch (_: Exception) { return }
        try { Store.prefs().edit().putBoolean("prefsSynced", true).apply() } catch (_: Exception) {}
    }

    /** Einmalig nach dem Start: den Server-Stand auf das Tablet spiegeln — nur fuer die
     *  Keys aus KEYS. Hat der Server noch keinen Stand, wird der lokale hochgeladen.
     *  @return true, wenn Server-Stände gespiegelt wurden. */
    suspend fun startup(): Boolean {
        try {
            // After the first successful sync the server state is never mirrored again; later
            // changes only go up.
            if (Store.prefs().getBoolean("prefsSynced", false)) return false
            val d = Api.get("prefs")
            val obj = d.optJSONObject("app")
            if (obj != null && obj.length() > 0) {
                applying = true
                val ed = Store.prefs().edit()
                for (k in obj.keys()) {
                    if (k !in KEYS) continue
                    val enc = obj.optString(k)
                    // Split at the first ':' only, so "s:a:b" gives tag "s" and value "a:b".
                    val tag = enc.substringBefore(':'); val v = enc.substringAfter(':')
                    when (tag) {
                        "b" -> ed.putBoolean(k, v == "true")
                        "i" -> v.toIntOrNull()?.let { ed.putInt(k, it) }
                        "l" -> v.toLongOrNull()?.let { ed.putLong(k, it) }
                        "f" -> v.toFloatOrNull()?.let { ed.putFloat(k, it) }
                        else -> ed.putString(k, v)
                    }
                }
                ed.putBoolean("prefsSynced", true).commit()   // BEVOR applying endet
                applying = false
                return true
            } else {
                push()   // Server war leer → der lokale Stand wird hochgeladen
            }
        } catch (_: Exception) { applying = false }
        return false
    }
}
