/*
 * Report-wide counts: participants, completed, partial and missed, plus ticks out of possible and
 * percent.
 */
package com.melteto.ilmconnect

data class AmalReportSummary(
  val participants: Int,
  val completed: Int,
  val partial: Int,
  val missed: Int,
  val ticks: Int,
  val possible: Int,
  val percent: Int,
)
