/*
 * Fetches the meeting list from the controller's API and returns it unchanged.
 */
package com.melteto.ilmconnect

suspend fun fetchMeetingsAfterLogin(model: AppModel): List<MeetingCard> {
    return model.controller.api.meetings()
}
