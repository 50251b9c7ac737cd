/*
 * Immutable value record of a report user's id, name and phone strings.
 */
package com.melteto.ilmconnect

data class AmalReportUser(
    val id: String, val name: String, val phone: String,
)
