package de.sydaro.pdfstift

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Live-Teilen: sendet den aktuellen Stand der offenen Seite an den Server, Zuschauer folgen ueber einen Code.
object Live {
    // der Reader stellt seinen Live-Stand (Seite, Striche, Laser) bereit
    class Snap(val path: String, val page: Int, val strokes: List<JSONObject>, val laser: List<List<FloatArray>>)
    var source: (() -> Snap?)? = null
    var code: String? = null
        private set
    var viewers = 0
        private set
    var onChange: () -> Unit = {}

    private var busy = false
    private var again = false
    private var last = 0L
    private var sentKey = ""
    private var hadLaser = false
    private var soonJob: Job? = null
    private var keep: Job? = null

    fun url(c: String) = Api.BASE + "live.php?c=" + c

    suspend fun start(path: String) {
        val r = Api.post("livestart", JSONObject().put("path", path))
        code = r.getString("code")
        viewers = 0
        sentKey = ""
        keep?.cancel()
        keep = Store.scope.launch { // solange live: sofort und dann alle 10 s senden
            while (code != null) { push(); delay(10_000) }
        }
        onChange()
    }

    fun stop() {
        val c = code ?: return
        // Cleared before the stop request, so the keep loop and push() end at once.
        code = null
        keep?.cancel(); soonJob?.cancel()
        onChange()
        Store.scope.launch { try { Api.post("livestop", JSONObject().put("code", c)) } catch (_: Exception) {} }
    }

    fun soon(fast: Boolean = false) {
        // Allows at most one pending soon job at a time.
        if (code == null || soonJob?.isActive == true) return
        val d = if (fast) 120L else 300L // Mindestabstand seit dem letzten Push, mit Laser kuerzer
        soonJob = Store.scope.launch {
            // Waits only the rest of the minimum gap. With d=300 and the last push 100 ms ago, it
            // waits 200 ms, and never less than 0.
            delay(maxOf(0, d - (System.currentTimeMillis() - last)))
            // No longer pending once it pushes, so the push's own follow-up can be scheduled.
            soonJob = null
            push()
        }
    }

    private suspend fun push() {
        val c = code ?: return
        val snap = source?.invoke() ?: return
        // push can be reached from both the 10 s loop and soon(). A call that arrives during a
        // running push only sets again, so a follow-up push is scheduled once the current one
        // finishes.
        if (busy) { again = true; return }
        busy = true
        last = System.currentTimeMillis()
        val body = JSONObject().put("code", c).put("path", snap.path).put("page", snap.page)
            .put("cur", JSONObject.NULL)
        // Strokes are resent only when the path, page, count or order of stroke ids changes.
        val key = snap.path + "|" + snap.page + "|" + snap.strokes.size + "|" + snap.strokes.joinToString(",") { it.optString("id") }
        if (key != sentKey) { body.put("strokes", JSONArray(snap.strokes)); sentKey = key }
        // Laser is sent while visible and once more after it disappears, so viewers receive an
        // empty list that clears it.
        if (snap.laser.isNotEmpty() || hadLaser)
            body.put("laser", JSONArray(snap.laser.map { sp -> JSONArray(sp.map { JSONArray(listOf(it[0], it[1], it[2].toLong())) }) }))
        hadLaser = snap.laser.isNotEmpty()
        try {
            val r = Api.post("livepush", body)
            if (r.optBoolean("ended")) { code = null; keep?.cancel(); onChange() }
            else if (r.optInt("viewers") != viewers) { viewers = r.optInt("viewers"); onChange() }
        } catch (_: Exception) {
            sentKey = "" // naechster Push wiederholt die komplette Seite
        }
        busy = false
        if (again) { again = false; soon() }
        if (hadLaser) soon(fast = true) // solange der Laser sichtbar ist, zeitnah weiter senden
    }

    // QR-Code als Bitmap
    fun qr(text: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1))
        // i % size is the x coordinate and i / size is the y coordinate. With size 200, i=401
        // gives x=1, y=2.
        val px = IntArray(size * size) { i -> if (m[i % size, i / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }
}
