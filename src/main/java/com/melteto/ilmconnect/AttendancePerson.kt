/*
 * Immutable value for one person with id, name, phone and a checked flag.
 */
package com.melteto.ilmconnect

data class AttendancePerson(
    val id: String,
    val name: String,
    val phone: String,
    val checked: Boolean,
)
