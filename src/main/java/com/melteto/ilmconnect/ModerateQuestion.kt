/*
 * Sets a question's moderation status on the server, then reloads the question list for the
 * current session.
 */
package com.melteto.ilmconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun moderate(meetingId: String, questionId: String, status: String) {
    try {
        withContext(Dispatchers.IO) { RoomController.api.moderateQuestion(meetingId, questionId, status) }
        // With no current session the status change still stands, but the list is not reloaded.
        val live = RoomController.session ?: return
        RoomController._questions.value = withContext(Dispatchers.IO) { RoomController.api.questions(live) }
    } catch (error: Exception) {
        // A failure in either call shows its message in the banner instead of propagating.
        RoomController._banner.value = error.message
    }
}
