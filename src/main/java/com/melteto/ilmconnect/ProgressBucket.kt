/*
 * Pairs a label with done and possible counts for one progress bucket.
 */
package com.melteto.ilmconnect

data class ProgressBucket(
    val label: String,
    val done: Int,
    val possible: Int
)
