/*
 * Fetches chat lines for a ready session straight from RoomController's API.
 */
package com.melteto.ilmconnect

internal suspend fun RoomController.loadChat(ready: LiveSession): List<ChatLine> = api.chat(ready)
