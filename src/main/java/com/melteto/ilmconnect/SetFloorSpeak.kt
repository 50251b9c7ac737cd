/*
 * Passes the allow flag for one identity straight to RoomController.setFloor, without using any
 * model.
 */
package com.melteto.ilmconnect

suspend fun setFloorSpeak(identity: String, allow: Boolean) {
    RoomController.setFloor(identity, allow)
}
