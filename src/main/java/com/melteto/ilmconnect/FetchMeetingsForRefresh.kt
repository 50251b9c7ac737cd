/*
 * Makes the same single meetings() call and returns the API's list as is.
 */
package com.melteto.ilmconnect

suspend fun fetchMeetingsForRefresh(model: AppModel): List<MeetingCard> {
    return model.controller.api.meetings()
}
