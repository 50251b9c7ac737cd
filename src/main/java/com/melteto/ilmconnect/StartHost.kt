/*
 * Tells the shared api to start the meeting identified by the card's id.
 */
package com.melteto.ilmconnect

fun startHost(meeting: MeetingCard) {
    RoomController.api.startMeeting(meeting.id)
}
