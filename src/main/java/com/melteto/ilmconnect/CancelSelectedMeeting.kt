/*
 * Cancels the given meeting through the controller's API, using only its id.
 */
package com.melteto.ilmconnect

suspend fun cancelSelectedMeeting(model: AppModel, meeting: MeetingCard) {
    model.controller.api.cancelMeeting(meeting.id)
}
