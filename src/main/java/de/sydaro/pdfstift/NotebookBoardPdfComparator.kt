package de.sydaro.pdfstift

import org.json.JSONObject

internal class NotebookBoardPdfComparator : Comparator<JSONObject> {
    /**
     * Image entries (t == "img") compare as rank -1 instead of Ink.rank.
     */
    override fun compare(o: JSONObject, o1: JSONObject): Int =
        compareValues(
            if (o.optString("t") == "img") -1 else Ink.rank(o),
            if (o1.optString("t") == "img") -1 else Ink.rank(o1))
}
