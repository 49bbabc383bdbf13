package de.sydaro.pdfstift

import org.json.JSONObject

// Bei aktivierter Einstellung (Settings.redactPurge) die ungeschwärzten Fassungen
// des Dokuments auf dem Server löschen lassen, sofern keine ungespeicherte Arbeit vorliegt.
suspend fun purge(h: ToolHost, path: String) {
    if (!Settings.redactPurge) return
    if (PageOps.hasDirty()) return  // unfertige Arbeit: Fassungen behalten
    // The undo state for this path is dropped only when the versions it needs are purged.
    PageOps.dropUndo(path)
    try {
        // Any failure, including a reply that is not a JSON object, is swallowed without a
        // message.
        val d = Api.post("purgebackup", JSONObject().put("path", path)) as JSONObject
        val n = d.optInt("deleted")
        // A missing count reads as zero, so no toast is shown.
        if (n > 0) Ui.toast(h.act, "Die ungeschwärzten Fassungen ($n) wurden gelöscht.")
    } catch (_: Exception) { /* best effort */ }
}
