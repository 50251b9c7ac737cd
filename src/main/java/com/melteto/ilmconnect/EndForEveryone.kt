/*
 * Asks the API, off the main thread, to end the meeting, then stops the call with an ended notice.
 */
package com.melteto.ilmconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun endForEveryone(meetingId: String) {
    try {
        withContext(Dispatchers.IO) { RoomController.api.endMeeting(meetingId) }
    } catch (e: Exception) {
        RoomController._banner.value = e.message
        // On failure the banner shows the error and the call keeps running.
        return
    }
    RoomController.stopCall(Phase.Notice("Seminar has ended.", false))
}
