/*
 * Waits out a backoff with random jitter, then, if this session is still current, refreshes the
 * live token on the IO dispatcher and reconnects. A 403 or 409 ends the call with a notice. A
 * failed connect asks scheduleReconnect for another try.
 */
package com.melteto.ilmconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.random.Random

internal suspend fun retryConnect(attempt: Int, live: LiveSession) {
    // Attempt 2 gives 1,500 × 4 = 6,000 ms; from attempt 3 the base stays at 12,000 ms.
    val base = minOf(15_000L, 1_500L * (1L shl attempt.coerceAtMost(3)))
    delay(base + Random.nextLong(0, 3_000))
    // Give up if the user is leaving or another session replaced this one.
    if (RoomController.leaving || RoomController.session !== live) return
    val token = try {
        withContext(Dispatchers.IO) { fetchLiveToken(live) }
    } catch (e: ApiException) {
        if (e.status == 403 || e.status == 409) {
            // The server refuses the seat: stop the call and show why.
            RoomController.stopCall(Phase.Notice(e.message ?: "Seminar has ended.", false))
            return
        }
        // Other API errors fall back to the stored URL and token.
        null
    } catch (_: Exception) {
        null
    }
    // A fresh token overwrites the stored pair; otherwise the last pair is reused.
    token?.let { RoomController.liveUrl = it.url; RoomController.liveToken = it.token }
    val url = RoomController.liveUrl
    val jwt = RoomController.liveToken ?: return
    if (url == null) return
    try {
        RoomController.connect(url, jwt, live)
        RoomController._banner.value = null
    } catch (_: Exception) {
        // Schedule the next attempt.
        RoomController.scheduleReconnect(live)
    }
}
