package com.melteto.ilmconnect

/**
 * Tells the API whether the given identity may speak in the session.
 */
internal suspend fun setFloorOnApi(current: LiveSession, identity: String, speak: Boolean) {
    RoomController.api.setFloor(current, identity, speak)
}
