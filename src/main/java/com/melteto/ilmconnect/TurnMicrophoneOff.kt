/*
 * Turns off the local microphone, ignoring failures, then republishes stage if this room is still
 * current.
 */
package com.melteto.ilmconnect

import io.livekit.android.room.Room

internal suspend fun turnMicrophoneOff(currentRoom: Room) {
    try {
        currentRoom.localParticipant.setMicrophoneEnabled(false)
    } catch (e: Exception) {
    }
    if (RoomController.room === currentRoom) RoomController.publishStage(currentRoom)
}
