/*
 * Refreshes chat and question lists every four seconds while the given session stays current,
 * writing results into RoomController state.
 */
package com.melteto.ilmconnect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Keeps chat + questions flowing while inside a room. */
internal suspend fun CoroutineScope.pollRoomLists(ready: LiveSession) {
    // The identity check ends the loop once RoomController.session is replaced, even by an
    // equal-looking session.
    while (isActive && RoomController.session === ready) {
        if (!(ready.allowChat || ready.allowQuestions)) {
            delay(4000)
            continue
        }
        try {
            if (ready.allowChat) RoomController._chat.value = withContext(Dispatchers.IO) { RoomController.loadChat(ready) }
            // A failure in loadChat skips loadQuestions for that round, and the old list values
            // stay.
            if (ready.allowQuestions) RoomController._questions.value = withContext(Dispatchers.IO) { RoomController.loadQuestions(ready) }
        } catch (e: Exception) {
            // Ignore API errors
        }
        delay(4000)
    }
}
