/*
 * Creates a deck titled by the given name on the server and opens it, showing a toast on any
 * failure.
 */
package de.sydaro.pdfstift

import org.json.JSONObject

internal suspend fun MainActivity.createDeck(n: String) {
        try {
            val body = JSONObject().put("title", n.ifBlank { "Neue Präsentation" })
            val j = Api.post("decknew", body)
            startDeck(j.getString("path"))
        } catch (e: Exception) { Ui.toast(this, e.message ?: "Fehler") }
    }
