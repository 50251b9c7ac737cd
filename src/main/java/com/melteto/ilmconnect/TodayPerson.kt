/*
 * Holds one attendee record with name, phone and join time, all kept as strings.
 */
package com.melteto.ilmconnect

data class TodayPerson(val name: String, val phone: String, val joinedAt: String)
