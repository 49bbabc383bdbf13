package de.sydaro.pdfstift

import org.json.JSONObject

/** Speichert den gewählten Hintergrund serverseitig. */
suspend fun BoardActivity.saveBackground() {
    // Any failure is swallowed, so the caller never learns whether the server stored the
    // background.
    try {
        Api.post("nbset", JSONObject()
            .put("path", view.path).put("bg", view.bg))
    } catch (e: Exception) { /* Fehler werden ignoriert */ }
}
