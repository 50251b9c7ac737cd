/*
 * Switches the local microphone in a LiveKit room. Enabling starts the seminar service first. The
 * function records the result, republishes the stage and puts failures in the banner.
 */
package com.melteto.ilmconnect

import io.livekit.android.room.Room
import kotlinx.coroutines.CancellationException

internal suspend fun setMicrophone(enabled: Boolean, current: Room) {
    try {
        if (enabled) {
            // Start the seminar service before the mic turns on.
            SeminarService.start(
                RoomController.app, RoomController.session?.title ?: "IlmConnect", "Your microphone is on.",
                true, RoomController.cameraOpen && RoomController.cameraPermission(),
            )
        }
        val ok = current.localParticipant.setMicrophoneEnabled(enabled)
        // Stays false after any disable and after a refused enable.
        RoomController.micOn = enabled && ok
        if (enabled && !ok) {
            RoomController._banner.value = "The microphone did not turn on."
        }
        // Runs even when enabling failed, so the stage reflects micOn.
        RoomController.publishStage(current)
    } catch (e: CancellationException) {
        // A cancelled caller cancels cleanly instead of showing an error.
        throw e
    } catch (e: Exception) {
        // Falls back to generic text when the exception has no message.
        RoomController._banner.value = e.message ?: "The microphone did not turn on."
    }
}
