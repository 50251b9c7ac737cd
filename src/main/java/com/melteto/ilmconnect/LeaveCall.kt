package com.melteto.ilmconnect

/**
 * Only current.code is sent; other session fields are unused here. A host has no code, so
 * nothing is sent.
 */
internal suspend fun RoomController.leaveCall(current: LiveSession) {
    current.code?.let { api.leave(it) }
}
