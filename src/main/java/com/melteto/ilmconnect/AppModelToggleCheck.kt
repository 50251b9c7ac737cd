/*
 * Sends one person's attendance value for one meeting to the model's API; the value in next is set
 * as given, not flipped.
 */
package com.melteto.ilmconnect

class AppModelToggleCheck(
    private val model: AppModel,
    private val meeting: MeetingCard,
    private val person: AttendancePerson,
    private val next: Boolean,
) {
    suspend fun run() {
        model.controller.api.setAttendance(meeting.id, person.id, next)
    }
}
