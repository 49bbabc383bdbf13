package de.sydaro.pdfstift

import org.json.JSONObject

internal class NotebookPageJpegComparator : Comparator<JSONObject> {
    /**
     * Sorts ascending by Ink.rank; image entries get no special rank here.
     */
    override fun compare(o: JSONObject, o1: JSONObject): Int = compareValues(Ink.rank(o), Ink.rank(o1))
}
