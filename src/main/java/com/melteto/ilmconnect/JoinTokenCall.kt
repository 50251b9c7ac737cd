/*
 * Fetches the LiveToken for a session code straight from api.joinToken.
 */
package com.melteto.ilmconnect

internal suspend fun RoomController.joinTokenCall(code: String): LiveToken {
    return api.joinToken(code)
}
