/*
 * Fetches the chat lines for a live session through RoomController's shared api.
 */
package com.melteto.ilmconnect

fun chatFor(current: LiveSession): List<ChatLine> = RoomController.api.chat(current)
