/*
 * Any failure, including a server rejection, shows the same connection toast. When open is set,
 * the path from the post reply opens as a board titled Neue Seite.
 */
package de.sydaro.pdfstift

import java.io.File

import org.json.JSONObject

// Notebook-API: anlegen, danach die Bücherliste neu laden und zwischenspeichern
internal suspend fun MainActivity.nbCall(body: JSONObject, open: Boolean) {
        try {
            val j = Api.post("nbnew", body)
            books = Api.get("boards").optJSONArray("books")
            File(filesDir, "boards.json").writeText(books.toString())
            render()
            if (open) startBoard(j.getString("path"), "Neue Seite")
        } catch (e: Exception) { Ui.toast(this, "Geht nur mit Internetverbindung.") }
    }
