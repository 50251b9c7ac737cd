/*
 * One participant's row: done out of possible, plus a list of boolean check flags.
 */
package com.melteto.ilmconnect

data class AmalReportRow(
  val id: String,
  val name: String,
  val phone: String,
  val done: Int,
  val possible: Int,
  val checks: List<Boolean>,
)
