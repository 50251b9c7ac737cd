/*
 * Passes the allow flag for one identity straight to RoomController.setVideo, without using any
 * model.
 */
package com.melteto.ilmconnect

suspend fun setFloorVideo(identity: String, allow: Boolean) {
    RoomController.setVideo(identity, allow)
}
