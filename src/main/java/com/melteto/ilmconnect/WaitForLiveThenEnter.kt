package com.melteto.ilmconnect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Polls the seminar status every 4 seconds. Enters the room once it is LIVE,
 * stops the call if it ended or was cancelled.
 */
internal suspend fun CoroutineScope.waitForLiveThenEnter(next: LiveSession, code: String) {
    while (isActive) {
        // The delay runs before the first request, so the first status check comes 4 seconds after
        // the call starts.
        delay(4000)
        val publicStatus: PublicSeminar
        try {
            publicStatus = withContext(Dispatchers.IO) {
                RoomController.api.publicSeminar(code)
            }
        } catch (e: Exception) {
            // A failed status request only shows its message and keeps polling.
            RoomController._banner.value = e.message
            continue
        }
        when (publicStatus.status) {
            "ENDED", "CANCELLED" -> {
                RoomController.stopCall(Phase.Notice(
                    if (publicStatus.status == "ENDED") "Seminar has ended." else "This seminar was cancelled.",
                    false
                ))
                return
            }
            "LIVE" -> {
                try {
                    RoomController.enter(next, withContext(Dispatchers.IO) { RoomController.api.joinToken(code) })
                } catch (e: Exception) {
                    // A failed join token request or entry shows its message and keeps polling, so
                    // entry is retried.
                    RoomController._banner.value = e.message
                    continue
                }
                return
            }
            // any other status: keep polling
        }
    }
}
