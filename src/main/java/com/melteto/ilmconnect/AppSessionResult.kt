/*
 * Immutable result of an app session: needs-name flag, token, user id, name, phone.
 */
package com.melteto.ilmconnect

data class AppSessionResult(
    val needsName: Boolean,
    val token: String,
    val userId: String,
    val name: String,
    val phone: String,
)
