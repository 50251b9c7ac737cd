/*
 * Bundles a week's AmalLine items with its weekStart, dateLabel, previous and next strings.
 */
package com.melteto.ilmconnect

data class AmalWeek(
    val weekStart: String, val dateLabel: String,
    val previous: String, val next: String,
    val items: List<AmalLine>,
)
