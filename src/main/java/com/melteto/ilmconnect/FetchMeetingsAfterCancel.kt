/*
 * Reloads the meeting list from the API and returns it unfiltered.
 */
package com.melteto.ilmconnect

suspend fun fetchMeetingsAfterCancel(model: AppModel): List<MeetingCard> =
    model.controller.api.meetings()
