/*
 * Sorts person lines in descending order of host, so a larger host value comes before a smaller
 * one.
 */
package com.melteto.ilmconnect

class HostFirstComparator : Comparator<PersonLine> {
    override fun compare(a: PersonLine, b: PersonLine) = compareValues(b.host, a.host)
}
