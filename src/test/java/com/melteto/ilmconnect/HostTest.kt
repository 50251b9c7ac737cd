package com.melteto.ilmconnect

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HostTest : AppTest() {
    private val today = LocalDate.now(ZoneId.of("Asia/Kolkata"))
    private fun label(day: LocalDate) = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.UK).format(day)

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    private fun tapAt(text: String, index: Int) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** Opens the host sign-in from the drawer and signs in with this password. */
    private fun signIn(password: String) {
        launch()
        rule.onNodeWithContentDescription("Account").performClick()
        await("Host sign in")
        click("Host sign in")
        type("Email", "host@ilmconnect.example")
        type("Password", password)
        click("Sign in")
    }

    private fun host() {
        signIn("bismillah")
        until { model.form == Form.Meetings }
    }

    /** A participant on another phone who joined this seminar; returns their app token. */
    private fun join(meeting: MeetingCard, phone: String, name: String): String {
        val api = SeminarApi()
        val token = api.openPhoneSession(phone, name).token
        api.joinSession(meeting.meetingCode, name, "", token)
        return token
    }

    @Test fun job1SignInShowsTheServersMessageThenTheSeminars() {
        signIn("wrong")
        await("Wrong email or password.")
        click("Show")
        shows("wrong")
        assertEquals(Form.Login, model.form)
        type("Password", "bismillah")
        click("Sign in")
        await("Signed in as Ustadha Maryam")
        assertEquals(Form.Meetings, model.form)
    }

    @Test fun job2SeminarsListRefreshOpenHomeAndSignOut() {
        val phone = hostPhone()
        seminar(phone)
        host()
        await("Tafsir of Surah Yusuf")
        shows("SCHEDULED", "Sun 20/12/2026 18:00")
        seminar(phone, "Seerah circle")
        tap("Refresh")
        await("Seerah circle")
        tap("Seerah circle")
        until { model.form == Form.SeminarDetail && model.selected?.title == "Seerah circle" }
        tap("Back")
        tap("Participant home")
        await("Join seminar")
        rule.onNodeWithContentDescription("Account").performClick()
        click("Host dashboard")
        tap("Sign out")
        await("Join seminar")
        assertNull(model.user)
    }

    @Test fun job3CreateThenEditTheSameSeminar() {
        host()
        tap("New seminar")
        type("Title", "Seerah circle")
        type("Date (YYYY-MM-DD)", "2026-12-24")
        type("Time (HH:MM)", "19:30")
        type("Maximum participants", "40")
        tap("Participants' microphones")
        tap("Schedule")
        await("Seminar scheduled.")
        shows("Seerah circle", "Thu 24/12/2026 19:30")
        tap("Edit")
        type("Title", "Seerah study circle")
        tap("Save changes")
        until { model.form == Form.SeminarDetail }
        shows("Seerah study circle")
        val saved = hostPhone().meetings().single()
        assertEquals(
            listOf("Seerah study circle", "SCHEDULED", "Thu 24/12/2026 19:30", 40, true),
            listOf(saved.title, saved.status, saved.whenLabel, saved.maxParticipants, saved.attendeeMicrophone),
        )
    }

    @Test fun job4DetailShowsTheCodesAndCancels() {
        val meeting = seminar(hostPhone())
        host()
        tap(meeting.title)
        shows("SCHEDULED", meeting.whenLabel, meeting.meetingCode, "${server.url}/join/${meeting.meetingCode}", meeting.speakerPasscode, "Start")
        tap("Cancel seminar")
        await("Seminar cancelled.")
        shows("CANCELLED")
        assertEquals("CANCELLED", hostPhone().meetings().single().status)
        tap("Back")
        until { model.form == Form.Meetings }
    }

    @Test fun job5TickedVisitShowsCheckedToTheParticipant() {
        val meeting = seminar(hostPhone())
        val token = join(meeting, "+919811122233", "Fatima Noor")
        host()
        tap(meeting.title)
        tap("Attendance")
        await("Fatima Noor")
        shows("+919811122233")
        tap("Fatima Noor")
        until { model.attendance.single().checked }
        assertTrue(SeminarApi().appHistory(token).seminars.single().checked)
        tap("Back")
        until { model.form == Form.SeminarDetail }
    }

    @Test fun job6TodaysAttendanceListsWhoJoined() {
        val meeting = seminar(hostPhone())
        join(meeting, "+919811122233", "Fatima Noor")
        join(meeting, "+919811122244", "Zainab Ali")
        host()
        tap("Today's attendance")
        await("2 joined today")
        val joinedAt = model.today!!.sessions.single().people.first().joinedAt
        shows(label(today), meeting.title, "Fatima Noor", "+919811122233", "Zainab Ali", "+919811122244")
        assertTrue(rule.onAllNodesWithText(joinedAt).fetchSemanticsNodes().isNotEmpty())
        tap("Back")
        until { model.form == Form.Meetings }
    }

    @Test fun saveSeminarRefusesEachBadValue() {
        host()
        tap("New seminar")
        fun refused(field: String, value: String, message: String) {
            type(field, value)
            tap("Schedule")
            await(message)
        }
        refused("Title", "ab", "Title needs at least 3 characters.")
        type("Title", "Seerah circle")
        refused("Date (YYYY-MM-DD)", "24-12-2026", "Enter the date as YYYY-MM-DD.")
        type("Date (YYYY-MM-DD)", "2026-12-24")
        refused("Time (HH:MM)", "7:30", "Enter the time as HH:MM.")
        refused("Time (HH:MM)", "25:00", "Enter a real time.")
        type("Time (HH:MM)", "19:30")
        refused("Maximum participants", "", "Enter how many people can join.")
        refused("Maximum participants", "2001", "Maximum participants must be between 1 and 2000.")
        type("Maximum participants", "40")
        type("Duration in minutes", "")
        tap("Save as draft")
        await("Draft saved.")
        val saved = hostPhone().meetings().single()
        assertEquals(listOf("DRAFT", 40, 90), listOf(saved.status, saved.maxParticipants, saved.durationMinutes))
    }

    @Test fun onlyDraftAndScheduledSeminarsCanBeCancelled() {
        val phone = hostPhone()
        phone.createMeeting(JSONObject().put("title", "Draft talk").put("scheduledLocal", "2026-12-21T10:00"))
        seminar(phone, "Live talk").also { phone.startMeeting(it.id) }
        seminar(phone, "Ended talk").also { phone.endMeeting(it.id) }
        host()
        for (title in listOf("Live talk", "Ended talk")) {
            tap(title)
            tap("Cancel seminar")
            await("This seminar can no longer be cancelled.")
            tap("Back")
        }
        tap("Draft talk")
        tap("Cancel seminar")
        await("Seminar cancelled.")
        tap("Cancel seminar")
        await("This seminar can no longer be cancelled.")
        assertEquals(listOf("CANCELLED", "LIVE", "ENDED"), hostPhone().meetings().map { it.status })
    }
}
