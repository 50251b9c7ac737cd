/*
 * Carries a token together with its url, identity and role as one value.
 */
package com.melteto.ilmconnect

data class LiveToken(
    val token: String,
    val url: String,
    val identity: String,
    val role: String,
)
