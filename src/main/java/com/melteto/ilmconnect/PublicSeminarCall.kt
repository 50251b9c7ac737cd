/*
 * Fetches public seminar details for a code via api.publicSeminar, letting errors propagate.
 */
package com.melteto.ilmconnect

internal suspend fun RoomController.publicSeminarCall(code: String): PublicSeminar {
    return api.publicSeminar(code)
}
