package de.sydaro.pdfstift

import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/** Rendert ausgewählte PDF-Seiten und importiert sie als Bild-Striche ins Notizbuch.
 * Legt bei Bedarf Notizbuch und Notiz an. */

internal suspend fun importPages(activity: ViewerActivity, pages: List<Int>, page: String?, newNb: Boolean, nb: String, sec: String) {
    val prog = Ui.Progress(activity, "Wird ins Notizbuch übernommen …")
    try {
        val imgs = mutableListOf<Notebook.Img>()
        for ((k, pg) in pages.withIndex()) {
            prog.label.text = "Seite ${k + 1} von ${pages.size}"
            val bytes = Notebook.pageJpeg(activity, activity.path, pg, true)
            val (src, iw, ih) = Notebook.upload(bytes)
            imgs.add(Notebook.Img(src, iw, ih, activity.path, pg))
        }
        // Ziel: vorhandene Notiz, oder neues Buch + Notiz (alles asynchron)
        val pagePath = page ?: run {
            // The notebook is created before the note, since the note is filed into it by name.
            if (newNb) Api.post("nbnew", JSONObject().put("kind", "nb").put("name", nb))
            val fname = activity.path.substringAfterLast('/').removeSuffix(".pdf")
            // Titel aus Dateiname und Seitenbereich
            val rng = if (pages.size > 1) "S. ${pages.first() + 1}–${pages.last() + 1}" else "S. ${pages.first() + 1}"
            val title = "$fname – $rng"
            Api.post("nbnew", JSONObject().put("kind", "page").put("nb", nb).put("sec", sec).put("title", title))
                .getString("path")
        }
        // A failed pull is ignored; the import then works from whatever the store already holds
        // for this note.
        try { Store.pullNotes(pagePath) } catch (_: Exception) {} // Striche dieser Seite vorab holen
        val strokes = Notebook.imageStrokes(Store.doc(pagePath).strokes.values, imgs)
        Store.addStrokes(pagePath, strokes)
        Notebook.books(activity) // Notizbuchliste neu laden
        prog.close()
        // Die Stelle, an der die neuen Striche liegen; beim Öffnen springt die Notiz dorthin.
        val spot = Notebook.wbox(strokes[0])
        // Cleared even when the user stays, so a later open starts without an old frame.
        Store.prefs().edit().remove("cam:$pagePath").apply() // kein fremder Preset-Rahmen stört
        // The frame is stored as "x|y|zoom"; zoom is (width in dp − 60) / 860, capped at 1.2, e.g.
        // 400 dp gives about 0.40.
        val centered = spot[0] - 30.0                      // Marke knapp ins Sichtfeld
        AlertDialog.Builder(activity)
            .setTitle("Übernommen")
            .setMessage(if (pages.size > 1) "${pages.size} Seiten sind jetzt im Notizbuch." else "Die Seite ist jetzt im Notizbuch.")
            .setPositiveButton("Notizseite öffnen") { _, _ ->
                Store.prefs().edit().putString("cam:$pagePath",
                    "$centered|${spot[1] - 30.0}|${minOf(1.2,
                        (activity.resources.displayMetrics.widthPixels
                            / activity.resources.displayMetrics.density - 60) / 860.0)}").apply()
                Notebook.openLink(activity, pagePath, 0)
            }
            .setNegativeButton("Hier bleiben", null)
            .show()
    } catch (e: Exception) {
        // Every failure, including upload and note creation, ends here with the same message.
        prog.close()
        Ui.alert(activity, "Nicht übernommen", "Das geht nur mit Internetverbindung.")
    }
}
