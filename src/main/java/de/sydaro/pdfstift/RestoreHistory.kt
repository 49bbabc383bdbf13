package de.sydaro.pdfstift

import org.json.JSONObject

/** Stellt den Stand zum Zeitpunkt t vom Server wieder her. */
suspend fun BoardActivity.restoreHistory(t: Long) {
    try {
        val res = Api.post("nbhist", JSONObject().put("path", view.path).put("t", t))
        Store.applyServer(Store.doc(view.path), res)
        view.clearSel()
        view.invalidate()
        Ui.toast(this, "Früherer Stand wiederhergestellt.")
    } catch (e: Exception) {
        Ui.toast(this, "Geht nur mit Internetverbindung.")
    }
}
