/*
 * Sorts board JSON items by Ink.rank, giving entries whose "t" is "img" the key -1 so they sort
 * ahead of any rank above -1.
 */
package de.sydaro.pdfstift

import org.json.JSONObject

internal class NotebookBoardPdfComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(
            if (a.optString("t") == "img") -1 else Ink.rank(a),
            if (b.optString("t") == "img") -1 else Ink.rank(b))
}
