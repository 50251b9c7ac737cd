/*
 * Posts a chat message body through the API and returns its result.
 */
package com.melteto.ilmconnect

internal suspend fun postChatLine(current: LiveSession, body: String): ChatLine? {
    return RoomController.api.postChat(current, body)
}
