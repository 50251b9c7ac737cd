/*
 * Holds one session with its title, status text and the people listed under it.
 */
package com.melteto.ilmconnect

data class TodaySession(val title: String, val status: String, val people: List<TodayPerson>)
