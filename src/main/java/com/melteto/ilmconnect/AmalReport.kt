/*
 * Immutable report for one date that bundles users, lines, a summary, rows and trend days; userId
 * and streak may be null.
 */
package com.melteto.ilmconnect

data class AmalReport(
  val date: String,
  val dateLabel: String,
  val previous: String,
  val next: String,
  val started: Boolean,
  val userId: String?,
  val streak: Int?,
  val streakFull: Boolean,
  val users: List<AmalReportUser>,
  val lines: List<AmalReportLine>,
  val summary: AmalReportSummary,
  val rows: List<AmalReportRow>,
  val trend: List<AmalReportDay>,
)
