package de.sydaro.pdfstift

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.launch

/** Beobachtet das Netz: kommt es zurück, laufen Notizen, PDF-Änderungen und das Vorladen wieder an. */
object Monitor {
    @Volatile private var down = false

    fun init(app: Application) {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return
        down = cm.activeNetwork == null
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onLost(n: Network) { down = true }
            override fun onAvailable(n: Network) {
                if (!down) return
                down = false
                Store.scope.launch {
                    Store.scheduleFlush()
                    try { PageOps.flushDirty() } catch (_: Exception) {}
                    Offline.start(app)
                }
            }
        })
    }
}
