/*
 * Holds done and possible totals with per-practice and per-bucket breakdowns; next may be null,
 * previous may not.
 */
package com.melteto.ilmconnect

data class PracticeProgress(
    val range: String,
    val label: String,
    val anchor: String,
    val previous: String,
    val next: String?,
    val done: Int,
    val possible: Int,
    val practices: List<ProgressPractice>,
    val buckets: List<ProgressBucket>
)
