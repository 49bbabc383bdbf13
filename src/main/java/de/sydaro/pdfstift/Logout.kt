/*
 * Flushes pending store data and posts logout, then relaunches the login screen.
 */
package de.sydaro.pdfstift

import android.content.Intent
import org.json.JSONObject

/** Abmelden und zum Login zurueckkehren */
internal suspend fun MainActivity.logout() {
    try { Store.flush(); Api.post("logout", JSONObject()) }
    catch (_: Exception) {}
    // Runs even if the flush or logout request failed.
    Api.clearCookies()
    login.launch(Intent(this@logout,
        LoginActivity::class.java))
}
