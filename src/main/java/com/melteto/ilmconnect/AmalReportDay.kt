/*
 * One trend point for a date: ticks out of possible, completed count and percent.
 */
package com.melteto.ilmconnect

data class AmalReportDay(
  val date: String,
  val label: String,
  val ticks: Int,
  val possible: Int,
  val completed: Int,
  val percent: Int,
)
