package de.sydaro.pdfstift

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Eigenes Update ohne App-Store: der Server meldet die neue Version unter
 * android/version.json. Der Klick auf „Aktualisieren“ lädt die APK,
 * Android fragt einmal, ob diese Quelle vertraut wird, und installiert
 * dann von selbst.
 */
object Updater {

    val enabled: Boolean get() = true

    var latest: JSONObject? = null
    /** Wird nach jeder Prüfung aufgerufen. */
    var onChange: () -> Unit = {}

    /** Installiert ist versionCode 235. */
    val hasUpdate: Boolean
        get() = (latest?.optInt("versionCode") ?: 0) > BuildConfig.VERSION_CODE

    fun codeOf(v: String): Int {
        // "1.0.22" → 1*10000 + 0*100 + 22
        val p = v.trim().removePrefix("v").split('.')
            .map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        return p[0] * 10000 + p[1] * 100 + p[2]
    }

    /** Holt den neuesten Stand vom Server; bei Fehlern bleibt der letzte bekannte. */
    suspend fun refresh(): JSONObject? {
        latest = try {
            Api.fetchJson("${Api.BASE}android/version.json?t=${System.currentTimeMillis()}")
        } catch (_: Exception) {
            latest // letzte bekannte Nachricht bleibt gültig
        }
        onChange()
        return latest
    }

    /** Meldet sich. silent=true: nur sagen, wenn es wirklich etwas gibt. */
    suspend fun check(a: Activity, silent: Boolean) {
        if (!enabled) return
        val j = refresh() ?: run {
            if (!silent) Ui.toast(a, "Keine Verbindung zum Server.")
            return
        }
        if (!hasUpdate) {
            if (!silent) Ui.toast(a, "Die App ist auf dem neuesten Stand (1.0.235).")
            return
        }
        AlertDialog.Builder(a)
            .setTitle("Neue Version: ${j.optString("versionName")}")
            .setMessage(
                "${j.optString("notes")}\n\n" +
                "Installiert ist 1.0.235. Notizen und Anmeldung bleiben erhalten."
            )
            .setPositiveButton("Aktualisieren") { _, _ -> start(a) }
            .setNegativeButton("Später", null)
            .show()
    }

    private var waiting = false

    fun start(a: Activity) {
        if (!enabled) return
        val j = latest ?: return
        if (!a.packageManager.canRequestPackageInstalls()) {
            // Installieren aus dieser Quelle muss einmal in den Systemeinstellungen erlaubt werden.
            Ui.alert(
                a, "Einmal erlauben",
                "Damit sich PDF-Stift selbst aktualisieren kann, fragt Android jetzt " +
                "einmal nach. Bitte den Schalter einschalten und mit „Zurück“ " +
                "hierher kommen – das Update startet dann von selbst.",
                "Weiter"
            ) {
                waiting = true
                a.startActivity(Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${a.packageName}")))
            }
            return
        }
        val p = Ui.Progress(a, "PDF-Stift ${j.optString("versionName")} wird geladen …")
        Store.scope.launch {
            try {
                val apk = File(a.cacheDir, "update/pdfstift.apk")
                Api.fetchFile(
                    j.optString("apkUrl").ifEmpty {
                        "${Api.BASE}${j.optString("apk", "android/pdfstift.apk")}?v=${j.optInt("versionCode")}"
                    },
                    apk,
                    { got: Long, all: Long -> a.runOnUiThread { p.set(got, all) } }
                )
                p.label.text = "Wird installiert …"
                install(a, apk)
                p.close()
            } catch (e: Exception) {
                p.close()
                Ui.alert(a, "Update fehlgeschlagen", e.message ?: "Keine Verbindung.")
            }
        }
    }

    /** Nach dem Freigabe-Screen erneut starten, wenn erlaubt wurde. */
    fun resume(a: Activity) {
        if (waiting && a.packageManager.canRequestPackageInstalls()) {
            waiting = false
            start(a)
        }
    }

    /** Installiert die APK über eine PackageInstaller-Session. */
    private fun install(ctx: Context, f: File) {
        val pi = ctx.packageManager.packageInstaller
        val sid = pi.createSession(PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        })
        pi.openSession(sid).use { s ->
            // A session whose package could not be written is abandoned, so it frees its space.
            try { s.openWrite("pdfstift.apk", 0, f.length()).use { out ->
                f.inputStream().use { it.copyTo(out) }
                s.fsync(out)
            } } catch (e: Exception) { s.abandon(); throw e }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            s.commit(
                PendingIntent.getBroadcast(ctx, sid, Intent(ctx, InstallReceiver::class.java), flags)
                    .intentSender
            )
        }
    }
}
