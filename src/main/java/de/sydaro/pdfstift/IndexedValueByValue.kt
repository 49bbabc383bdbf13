/*
 * Orders IndexedValue<Int> entries ascending by value alone, ignoring their index.
 */
package de.sydaro.pdfstift

class IndexedValueByValue : Comparator<IndexedValue<Int>> {
    override fun compare(a: IndexedValue<Int>, b: IndexedValue<Int>) = a.value.compareTo(b.value)
}
