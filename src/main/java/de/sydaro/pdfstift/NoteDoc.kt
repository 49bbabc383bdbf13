package de.sydaro.pdfstift

import org.json.JSONObject

/**
 * The notes of one file (a PDF or a notebook page), as Store keeps them: the current strokes by id,
 * the adds and deletes not yet sent to the server, and the server revision last merged.
 * Views register in [listeners] and are told through [changed] after every edit or merge.
 */
class NoteDoc(val path: String) {
    val strokes = LinkedHashMap<String, JSONObject>()
    val pendAdd = LinkedHashMap<String, JSONObject>()
    val pendDel = LinkedHashSet<String>()
    var rev = 0
    val listeners = ArrayList<() -> Unit>()

    fun changed() { listeners.toList().forEach { it() } }
}
