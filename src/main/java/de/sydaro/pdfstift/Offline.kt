/*
 * Keeps every library PDF on the device when the persisted switch is on. start() launches a single
 * coroutine that takes the cached library listing and selects files that are not current and are
 * either missing locally or not newer locally. It downloads them newest first, one after another.
 * The loop halts when the switch is cleared, the network is metered or absent, or free storage
 * runs low, and it reports its status through onProgress. stop() cancels the job and clears the
 * message.
 */
package de.sydaro.pdfstift

import kotlinx.coroutines.launch

// „Alle PDFs auf dem Tablet halten" – lädt die noch nicht lokalen PDFs der Bibliothek leise nach.
internal object Offline {
    /**
     * Read again on every loop iteration, so clearing it ends the download run after the current
     * file.
     */
    var on: Boolean
        get() = Store.prefs().getBoolean("offlineAll", false)
        set(v) { Store.prefs().edit().putBoolean("offlineAll", v).apply() }

    /**
     * Held so that start() can refuse to launch a second run while one is active.
     */
    private var job: kotlinx.coroutines.Job? = null

    // Fortschrittsmeldung („Lädt … 12 von 80") bzw. "" wenn nichts (mehr) läuft
    var onProgress: (String) -> Unit = {}

    private fun wifi(ctx: android.content.Context): Boolean {
        val cm = ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // No active network or no capabilities counts as not allowed.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    fun start(ctx: android.content.Context) {
        if (!on) return
        if (job?.isActive == true) return
        job = Store.scope.launch {
            // Without a cached library listing, nothing is downloaded and no progress is reported.
            val tree = Store.cachedLibrary() ?: return@launch
            val files = Store.files(tree).filter { f ->
                !Store.isCurrent(f) && (!Store.hasLocal(f.path) || !Store.isNewerLocal(f))
            }.sortedByDescending { it.mtime }            // neueste zuerst
            var done = 0
            for (f in files) {
                if (!on) break
                if (!wifi(ctx)) { onProgress("Alle PDFs halten: wartet auf WLAN"); break }
                val sf = android.os.StatFs(ctx.filesDir.path)
                // The free space must cover twice the file plus 500 MiB. For example, a 20 MiB
                // file needs 540 MiB free.
                if (sf.availableBytes < f.size * 2 + 500L * 1024 * 1024) {
                    onProgress("Alle PDFs halten: Speicher fast voll – angehalten"); break
                }
                // Skipped files are not counted in done, so the final clearing of the message will
                // not happen in that run.
                if (Burn.isBusy(f.path)) continue        // gerade in Arbeit → überspringen
                onProgress("Lädt aufs Tablet: ${done + 1} von ${files.size}")
                try {
                    Api.download(f.path, Store.pdfFile(f.path)) { _, _ -> }
                    Store.markLocal(f.path, f.mtime, f.size)
                    done++
                } catch (_: Exception) { kotlinx.coroutines.delay(3000) }
            }
            // The message is cleared only if every selected file was downloaded; an empty list
            // also clears it. After a break, the last warning stays visible.
            if (done == files.size) onProgress("")
        }
    }

    fun stop() { job?.cancel(); job = null; onProgress("") }
}
