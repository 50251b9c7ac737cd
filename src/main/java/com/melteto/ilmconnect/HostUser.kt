/*
 * Immutable pairing of a name with a role string, both kept as given.
 */
package com.melteto.ilmconnect

data class HostUser(
    val name: String,
    val role: String,
)
