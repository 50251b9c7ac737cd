/*
 * Leaves a seminar and always stops the call, but only a non-host seat with a code first tells the
 * server to leave.
 */
package com.melteto.ilmconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun leaveSeminar(current: LiveSession?) {
    if (current != null && current.seat != Seat.HOST && current.code != null) {
        try {
            withContext(Dispatchers.IO) { RoomController.api.leave(current.code) }
        } catch (error: Exception) {
            // best-effort
        }
    }
    // The notice flag is true unless the seat was host, and a null session counts as not host.
    RoomController.stopCall(Phase.Notice("You left the seminar.", current?.seat != Seat.HOST))
}
