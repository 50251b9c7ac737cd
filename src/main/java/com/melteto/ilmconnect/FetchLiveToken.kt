/*
 * Asks for a host token for a HOST seat with a meeting id, otherwise a join token by code, or
 * returns null.
 */
package com.melteto.ilmconnect

internal suspend fun fetchLiveToken(live: LiveSession): LiveToken? {
    // Copied to a local so the null check can smart-cast it.
    val meetingId = live.meetingId
    return if (live.seat == Seat.HOST && meetingId != null) {
        RoomController.api.hostToken(meetingId)
    } else live.code?.let { RoomController.api.joinToken(it) }
}
