/*
 * Holds four editing defaults in the shared preferences returned by Store.prefs(), and each
 * property reads or writes its key directly on every access. load copies server values over the
 * local ones. push and the dialog's save button send the current local values back as a "settings"
 * object to the "prefs" endpoint. In the dialog, the local values are written first and the server
 * upload runs afterwards, so a network failure never loses a choice made on the device.
 */
package de.sydaro.pdfstift

import android.app.Activity
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.launch
import org.json.JSONObject

// Bearbeitungs-Grundeinstellungen, lokal gespeichert und mit dem Server abgeglichen.
object Settings {
    /**
     * A getter rather than a stored value, so every property access fetches the preferences from
     * Store again instead of caching them.
     */
    private val prefs get() = Store.prefs()

    var autoOcr: Boolean
        get() = prefs.getBoolean("setAutoOcr", true)
        set(v) = prefs.edit().putBoolean("setAutoOcr", v).apply()
    var redactPurge: Boolean
        get() = prefs.getBoolean("setRedactPurge", true)
        set(v) = prefs.edit().putBoolean("setRedactPurge", v).apply()
    var usage: Boolean
        get() = prefs.getBoolean("setUsage", true)
        set(v) = prefs.edit().putBoolean("setUsage", v).apply()
    /**
     * The setter stores any Int. Only load clamps the value, and the dialog can only produce 0, 1,
     * 3, 5 or 10.
     */
    var keepVersions: Int
        get() = prefs.getInt("setKeep", 5)
        set(v) = prefs.edit().putInt("setKeep", v).apply()

    // Übernimmt die auf dem Server gespeicherten Einstellungen. Bei einem Fehler
    // bleiben die lokalen Werte.
    suspend fun load() {
        try {
            // A response without a "settings" object returns without touching anything, and any
            // exception from Api.get falls through to the empty catch.
            val s = Api.get("prefs").optJSONObject("settings") ?: return
            // Each key is checked with has() first, so a key the server never sent keeps the local
            // value instead of being reset to the optX default.
            if (s.has("autoOcr")) autoOcr = s.optBoolean("autoOcr", true)
            if (s.has("redactPurge")) redactPurge = s.optBoolean("redactPurge", true)
            if (s.has("usage")) usage = s.optBoolean("usage", true)
            // Server values outside the range are clamped, so 25 is stored as 10 and -2 as 0.
            if (s.has("keepVersions")) keepVersions = s.optInt("keepVersions", 5).coerceIn(0, 10)
        } catch (_: Exception) {}
    }

    /**
     * Fire-and-forget upload on Store.scope that returns at once. Errors are swallowed, so the
     * caller never learns whether the server got the values.
     */
    fun push() {
        Store.scope.launch {
            try {
                Api.post("prefs", JSONObject().put("settings", JSONObject()
                    .put("autoOcr", autoOcr).put("redactPurge", redactPurge)
                    .put("keepVersions", keepVersions).put("usage", usage)))
            } catch (_: Exception) {}
        }
    }

    fun dialog(a: Activity) {
        // d is the pixel size of one dp, and all paddings below are multiples of it.
        val d = Ui.dp(a, 1f)
        val autoCb = CheckBox(a).apply {
            text = "Scans automatisch durchsuchbar machen"; isChecked = autoOcr
        }
        val autoLbl = Ui.text(a,
            "Erkennt Text in eingescannten PDFs von selbst, sobald sie geöffnet werden.",
            13f, Ui.MUTED).apply { setPadding(32 * d, 0, 0, 12 * d) }
        val redactCb = CheckBox(a).apply {
            text = "Beim Schwärzen die alten Fassungen löschen"; isChecked = redactPurge
        }
        val redactLbl = Ui.text(a,
            "Sonst bleibt die ungeschwärzte Fassung als Sicherung auf dem Server.",
            13f, Ui.MUTED).apply { setPadding(32 * d, 0, 0, 12 * d) }
        val usageCb = CheckBox(a).apply {
            text = "Nutzungsprotokoll führen"; isChecked = usage
        }
        val usageLbl = Ui.text(a,
            "Nur auf Ihrem Server: welche Werkzeuge, Fehler und Wartezeiten – keine Inhalte, keine Dateinamen.",
            13f, Ui.MUTED).apply { setPadding(32 * d, 0, 0, 12 * d) }
        val keepSpin = Spinner(a).apply {
            val opts = listOf(0, 1, 3, 5, 10)
            adapter = ArrayAdapter(a, android.R.layout.simple_spinner_dropdown_item,
                opts.map { if (it == 0) "keine" else if (it == 5) "5 (empfohlen)" else it.toString() })
            // A stored count that is not one of the options, such as 2 from the server, has index
            // -1 and falls back to index 3, which shows "5 (empfohlen)".
            setSelection((opts.indexOf(keepVersions)).takeIf { it >= 0 } ?: 3)
        }
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(20 * d, 8 * d, 20 * d, 0)
            addView(autoCb); addView(autoLbl)
            addView(redactCb); addView(redactLbl)
            addView(Ui.text(a, "Frühere Fassungen aufheben", 14f))
            addView(keepSpin); addView(usageCb); addView(usageLbl)
        }
        AlertDialog.Builder(a).setTitle("Einstellungen").setView(body)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Speichern") { _, _ ->
                autoOcr = autoCb.isChecked; redactPurge = redactCb.isChecked; usage = usageCb.isChecked
                // This list must stay in the same order as opts above. coerceIn keeps an
                // unselected position (-1) from indexing out of range by mapping it to 0, which
                // means no versions.
                keepVersions = listOf(0, 1, 3, 5, 10)[keepSpin.selectedItemPosition.coerceIn(0, 4)]
                // The preferences are already written at this point, so the catch branch can tell
                // the user the values are kept on the device.
                Store.scope.launch {
                    try {
                        Api.post("prefs", JSONObject().put("settings", JSONObject()
                            .put("autoOcr", autoOcr).put("redactPurge", redactPurge)
                            .put("keepVersions", keepVersions).put("usage", usage)))
                        Ui.toast(a, "Einstellungen gespeichert – gilt auf allen Geräten.")
                    } catch (e: Exception) {
                        Ui.toast(a, "Auf dem Tablet gespeichert. Für alle Geräte bitte mit Internet noch einmal speichern.", true)
                    }
                }
            }.show()
    }
}
