package com.melteto.ilmconnect

/**
 * Only current.code is sent; other session fields are unused here.
 */
internal suspend fun RoomController.leaveCall(current: LiveSession) {
    api.leave(current.code)
}
