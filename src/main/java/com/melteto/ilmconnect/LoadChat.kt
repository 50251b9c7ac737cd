package com.melteto.ilmconnect

/**
 * Errors from the api call reach the caller uncaught here.
 */
internal suspend fun loadChat(ready: LiveSession): List<ChatLine> = RoomController.api.chat(ready)
