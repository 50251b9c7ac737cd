package com.melteto.ilmconnect

/**
 * Sealed, so a when over the phase covers all four cases.
 */
sealed interface Phase {
    data object Idle : Phase
    data class Waiting(val title: String) : Phase
    data class InRoom(val session: LiveSession) : Phase

    /** A message shown in place of the room. */
    data class Notice(val message: String, val rejoin: Boolean) : Phase
}
