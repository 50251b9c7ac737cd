/*
 * Immutable value for one chat line: id, name, body, mine flag and at.
 */
package com.melteto.ilmconnect

data class ChatLine(
    val id: String,
    val name: String,
    val body: String,
    val mine: Boolean,
    val at: String,
)
