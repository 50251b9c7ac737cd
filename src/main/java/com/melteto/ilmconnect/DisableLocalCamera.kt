/*
 * Turns off the local camera, restarts the seminar service with video off, then republishes stage
 * if the room is still current.
 */
package com.melteto.ilmconnect

import io.livekit.android.room.Room

internal suspend fun disableLocalCamera(current: Room) {
    try {
        // Failures are ignored so the service update still runs.
        current.localParticipant.setCameraEnabled(false)
    } catch (e: Exception) {
    }
    SeminarService.start(
        RoomController.app,
        RoomController.session?.title ?: "IlmConnect",
        "Audio stays on when the phone is locked.",
        RoomController.micOn && RoomController.micPermission(),
        false
    )
    if (RoomController.room === current) RoomController.publishStage(current)
}
