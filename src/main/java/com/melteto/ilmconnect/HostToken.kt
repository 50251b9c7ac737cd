/*
 * Asks RoomController's shared api for a host token, keyed by the meeting card's id.
 */
package com.melteto.ilmconnect

fun hostToken(meeting: MeetingCard) = RoomController.api.hostToken(meeting.id)
