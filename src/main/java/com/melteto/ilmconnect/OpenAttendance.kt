/*
 * Fetches the attendance list for the given meeting, looked up by its id.
 */
package com.melteto.ilmconnect

suspend fun openAttendance(model: AppModel, meeting: MeetingCard): List<AttendancePerson> {
    return model.controller.api.attendance(meeting.id)
}
