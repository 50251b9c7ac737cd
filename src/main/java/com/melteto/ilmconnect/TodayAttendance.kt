/*
 * Holds one day's attendance: a date label, a total count and its sessions.
 */
package com.melteto.ilmconnect

/**
 * The total is stored as given, not derived from sessions.
 */
data class TodayAttendance(
    val dateLabel: String,
    val total: Int,
    val sessions: List<TodaySession>,
)
