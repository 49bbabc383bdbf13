package de.sydaro.pdfstift

import android.content.Intent

/** Zwischenspeicher sichern und Login zur Kontoauswahl oeffnen */
internal suspend fun MainActivity.chooseLogin() {
    // Flush failures are ignored so the login screen still opens.
    try { Store.flush() } catch (_: Exception) {}
    login.launch(Intent(this@chooseLogin,
        LoginActivity::class.java)
        .putExtra("choose", true))
}
