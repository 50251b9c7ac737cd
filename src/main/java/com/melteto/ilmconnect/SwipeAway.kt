/*
 * Ends the call and returns to idle with no notice, but only a non-host seat with a code first
 * asks the server to leave, and a failure there is ignored.
 */
package com.melteto.ilmconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun swipeAway(current: LiveSession) {
    if (current.seat != Seat.HOST && current.code != null) {
        try {
            withContext(Dispatchers.IO) { RoomController.api.leave(current.code) }
        } catch (error: Exception) {
            // best-effort
        }
    }
    RoomController.stopCall(Phase.Idle)
}
