/*
 * Holds done and possible counts for one practice, identified by id and name.
 */
package com.melteto.ilmconnect

data class ProgressPractice(
    val id: Int,
    val name: String,
    val done: Int,
    val possible: Int
)
