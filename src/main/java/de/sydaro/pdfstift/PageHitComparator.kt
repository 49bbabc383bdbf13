/*
 * Orders hits by ascending page; hits on the same page compare equal.
 */
package de.sydaro.pdfstift

import kotlin.comparisons.compareValues

/** Treffer nach Seite sortieren. */
class PageHitComparator : Comparator<DocView.Hit> {
    override fun compare(a: DocView.Hit, b: DocView.Hit): Int = compareValues(a.page, b.page)
}
