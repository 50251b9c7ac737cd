/*
 * Per-line tally in a report: done out of possible, with percent, key, text and label.
 */
package com.melteto.ilmconnect

data class AmalReportLine(
  val key: String,
  val text: String,
  val label: String,
  val done: Int,
  val possible: Int,
  val percent: Int,
)
