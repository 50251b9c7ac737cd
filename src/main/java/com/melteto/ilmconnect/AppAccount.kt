package com.melteto.ilmconnect

/** A logged-in account. */
data class AppAccount(
    val token: String,
    val name: String,
    val phone: String,
    val userId: String,
)
