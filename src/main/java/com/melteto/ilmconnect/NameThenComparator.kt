/*
 * Wraps a base comparator and breaks its ties by name, lowercased first so letter case does not
 * affect the order.
 */
package com.melteto.ilmconnect

class NameThenComparator(private val base: Comparator<PersonLine>) : Comparator<PersonLine> {
    override fun compare(a: PersonLine, b: PersonLine): Int {
        val byStatus = base.compare(a, b)
        return if (byStatus != 0) byStatus
        else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
