/*
 * Value record pairing a name, phone and token with a list of SeminarVisit entries.
 */
package com.melteto.ilmconnect

data class AppHistory(
    val name: String,
    val phone: String,
    val token: String,
    val seminars: List<SeminarVisit>,
)
