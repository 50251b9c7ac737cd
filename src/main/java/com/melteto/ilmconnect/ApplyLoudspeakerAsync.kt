/*
 * Wraps RoomController.applyLoudspeaker as a package-internal suspending function for coroutine
 * callers.
 */
package com.melteto.ilmconnect

internal suspend fun applyLoudspeakerAsync() {
    RoomController.applyLoudspeaker()
}
