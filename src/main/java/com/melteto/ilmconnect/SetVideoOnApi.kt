/*
 * Tells the API whether the given identity's video is on.
 */
package com.melteto.ilmconnect

internal suspend fun setVideoOnApi(current: LiveSession, identity: String, video: Boolean) {
    RoomController.api.setVideo(current, identity, video)
}
