/*
 * Suspends, forwarding each event of the given room to RoomController.onRoomEvent.
 */
package com.melteto.ilmconnect

import io.livekit.android.room.Room

internal suspend fun collectRoomEvents(next: Room) {
    next.events.events.collect { RoomController.onRoomEvent(it) }
}
