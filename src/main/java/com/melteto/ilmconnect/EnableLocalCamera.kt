/*
 * Starts the seminar service with video on, then enables the local camera and reports failures
 * through the banner.
 */
package com.melteto.ilmconnect

import io.livekit.android.room.Room
import kotlinx.coroutines.CancellationException

internal suspend fun enableLocalCamera(current: Room) {
    try {
        // The service starts before the camera call, so it runs even if enabling fails.
        SeminarService.start(
            RoomController.app,
            RoomController.session?.title ?: "IlmConnect",
            "Your camera is on.",
            RoomController.micOn && RoomController.micPermission(),
            true
        )
        // A false result only sets the banner, and stage is still published.
        if (!current.localParticipant.setCameraEnabled(true)) {
            RoomController._banner.value = "The camera did not turn on."
        }
        if (RoomController.room === current) RoomController.publishStage(current)
    } catch (e: CancellationException) {
        // A cancelled caller cancels cleanly instead of showing an error.
        throw e
    } catch (e: Exception) {
        RoomController._banner.value = e.message ?: "The camera did not turn on."
    }
}
