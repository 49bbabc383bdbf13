package de.sydaro.pdfstift

import org.json.JSONObject

/** Sortierung der Striche: Bilder zählen als Rang -1, alles andere nach Ink.rank. */
class BoardViewStrokesComparator : Comparator<JSONObject> {
    /**
     * Images sort before strokes whose rank is above -1. Equal ranks compare as 0.
     */
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(
            if (a.optString("t") == "img") -1 else Ink.rank(a),
            if (b.optString("t") == "img") -1 else Ink.rank(b))
}
