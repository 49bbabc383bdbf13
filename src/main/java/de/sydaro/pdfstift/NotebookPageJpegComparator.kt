/*
 * Sorts JSON items in ascending order of their Ink.rank value.
 */
package de.sydaro.pdfstift

import org.json.JSONObject

internal class NotebookPageJpegComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(Ink.rank(a), Ink.rank(b))
}
