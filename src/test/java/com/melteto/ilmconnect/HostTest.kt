/*
 * Drives the host's side of the app through MainActivity's Compose UI. Other phones act through
 * separate SeminarApi clients against the same server. Each test seeds data through the API, signs
 * in from the drawer and taps by visible text. It then checks both what the screen shows and what
 * the server stored, usually re-read through a fresh host client. The helpers scroll each node
 * into view before acting, because host forms can be longer than the screen. Day labels are built
 * from today's date in the Asia/Kolkata zone and formatted in the UK locale.
 */
package com.melteto.ilmconnect

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class HostTest : AppTest() {
    /**
     * Tests compare labels built from this date with what the app shows, so both must agree on
     * which day it is.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Kolkata"))
    /**
     * For example, 20 December 2026 formats as "Sunday, 20 December 2026".
     */
    private fun label(day: LocalDate) = DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.UK).format(day)

    /**
     * Scrolls before clicking so nodes below the visible area can be tapped; onNodeWithText fails
     * when no node or more than one node matches.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performScrollTo().performTextReplacement(text)
    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    /**
     * Used for texts repeated on every row, such as Move up; index 0 is the first match in
     * semantics order.
     */
    private fun tapAt(text: String, index: Int) = rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** Opens the host sign-in from the drawer and signs in with this password. */
    private fun signIn(password: String) {
        // launch() must run first, because model and the scenario depend on it.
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
        // A successful sign-in moves the form to Meetings; waiting for that keeps later taps from
        // racing the login call.
        until { model.form == Form.Meetings }
    }

    /** A participant on another phone who joined this seminar; returns their app token. */
    private fun join(meeting: MeetingCard, phone: String, name: String): String {
        // A fresh client with its own session, separate from the host's client.
        val api = SeminarApi()
        val token = api.openPhoneSession(phone, name).token
        // Joining through the API is what puts this person into the seminar's attendance list.
        api.joinSession(meeting.meetingCode, name, "", token)
        return token
    }

    /**
     * A wrong password must leave the form on Login with the typed text kept; Show reveals the
     * password so that text can be found on screen.
     */
    @Test fun signInShowsTheServersMessageThenTheSeminars() {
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

    /**
     * The second seminar is created after the list has loaded, so it only appears once Refresh
     * reloads the list.
     */
    @Test fun seminarsListRefreshOpenHomeAndSignOut() {
        val phone = hostPhone()
        seminar(phone)
        host()
        await("Tafsir of Surah Yusuf")
        // The seminar() helper's 2026-12-20T18:00 shows in the list as Sun 20/12/2026 18:00.
        shows("SCHEDULED", "Sun 20/12/2026 18:00")
        seminar(phone, "Seerah circle")
        tap("Refresh")
        await("Seerah circle")
        tap("Seerah circle")
        until { model.form == Form.SeminarDetail && model.selected?.title == "Seerah circle" }
        tap("Back")
        tap("Participant home")
        await("Join seminar")
        // Reopening the drawer returns to the host dashboard before signing out; afterwards
        // model.user is null and home shows again.
        rule.onNodeWithContentDescription("Account").performClick()
        click("Host dashboard")
        tap("Sign out")
        await("Join seminar")
        assertNull(model.user)
    }

    @Test fun createThenEditTheSameSeminar() {
        host()
        tap("New seminar")
        type("Title", "Seerah circle")
        type("Date (YYYY-MM-DD)", "2026-12-24")
        type("Time (HH:MM)", "19:30")
        type("Maximum participants", "40")
        // Turns participants' microphones on; the stored attendeeMicrophone is checked for true
        // below.
        tap("Participants' microphones")
        tap("Schedule")
        await("Seminar scheduled.")
        shows("Seerah circle", "Thu 24/12/2026 19:30")
        tap("Edit")
        type("Title", "Seerah study circle")
        tap("Save changes")
        until { model.form == Form.SeminarDetail }
        shows("Seerah study circle")
        // single() also proves that editing updated the seminar instead of creating a second one.
        val saved = hostPhone().meetings().single()
        assertEquals(
            listOf("Seerah study circle", "SCHEDULED", "Thu 24/12/2026 19:30", 40, true),
            listOf(saved.title, saved.status, saved.whenLabel, saved.maxParticipants, saved.attendeeMicrophone),
        )
    }

    @Test fun detailShowsTheCodesAndCancels() {
        val meeting = seminar(hostPhone())
        host()
        tap(meeting.title)
        // The join link shown is the server URL plus /join/ and the seminar code.
        shows("SCHEDULED", meeting.whenLabel, meeting.meetingCode, "${server.url}/join/${meeting.meetingCode}", meeting.speakerPasscode, "Start")
        tap("Cancel seminar")
        await("Seminar cancelled.")
        shows("CANCELLED")
        // Read through a fresh host client, so the status comes from the server and not only from
        // the model.
        assertEquals("CANCELLED", hostPhone().meetings().single().status)
        tap("Back")
        until { model.form == Form.Meetings }
    }

    @Test fun tickedVisitShowsCheckedToTheParticipant() {
        val meeting = seminar(hostPhone())
        val token = join(meeting, "+919811122233", "Fatima Noor")
        host()
        tap(meeting.title)
        tap("Attendance")
        await("Fatima Noor")
        shows("+919811122233")
        tap("Fatima Noor")
        // Tapping a name ticks that person's visit; the participant's own history then reports the
        // seminar as checked.
        until { model.attendance.single().checked }
        assertTrue(SeminarApi().appHistory(token).seminars.single().checked)
        tap("Back")
        until { model.form == Form.SeminarDetail }
    }

    @Test fun todaysAttendanceListsWhoJoined() {
        val meeting = seminar(hostPhone())
        join(meeting, "+919811122233", "Fatima Noor")
        join(meeting, "+919811122244", "Zainab Ali")
        host()
        tap("Today's attendance")
        // Two joins to one seminar give one session entry holding two people.
        await("2 joined today")
        // The join time is taken from the model, because it depends on when join() ran.
        val joinedAt = model.today!!.sessions.single().people.first().joinedAt
        shows(label(today), meeting.title, "Fatima Noor", "+919811122233", "Zainab Ali", "+919811122244")
        assertTrue(rule.onAllNodesWithText(joinedAt).fetchSemanticsNodes().isNotEmpty())
        tap("Back")
        until { model.form == Form.Meetings }
    }

    @Test fun savedAmalListIsTheParticipantsChecklist() {
        val token = SeminarApi().openPhoneSession("+919811122233", "Fatima Noor").token
        host()
        tap("Amal list")
        await(label(today))
        // The list opens with three lines, so Add line creates Amal 4; the saved sheet then has 4
        // items, with the two typed lines first and last.
        type("Amal 1", "Fajr in the masjid")
        tap("Add line")
        type("Amal 4", "Read one page of Quran")
        tap("Save")
        await("Saved. Participants see this list for this day.")
        val items = SeminarApi().practiceSheet(token).items.map { it.text }
        assertEquals(listOf("Fajr in the masjid", "Read one page of Quran"), listOf(items.first(), items.last()))
        assertEquals(4, items.size)
        // ▶ moves to tomorrow; Copy previous day loads today's saved lines into the editor without
        // saving them.
        tap("▶")
        await(label(today.plusDays(1)))
        tap("Copy previous day")
        await("Copied from the previous day. Save to use this list.")
        assertEquals(items, model.amalLines.map { it.second })
    }

    @Test fun amalReportCountsTicksAndShowsAStreak() {
        val api = SeminarApi()
        val fatima = api.openPhoneSession("+919811122233", "Fatima Noor").token
        val zainab = api.openPhoneSession("+919811122244", "Zainab Ali").token
        val sheet = api.practiceSheet(fatima)
        // The first participant ticks all three items and the second ticks only the first. That
        // gives 3/3 and 1/3, 4 of 6 ticks and 67% overall (66.7 rounded), 2/2 on the first item,
        // and one participant completed and one partly done.
        sheet.items.forEach { api.setPracticeCheck(fatima, it.id, sheet.date, true) }
        api.setPracticeCheck(zainab, sheet.items.first().id, sheet.date, true)
        host()
        tap("Amal report")
        await("67% done")
        shows(label(today), "4 of 6 ticks", "2 participants: 1 completed, 1 partly, 0 missed", "2/2 · 100%", "3/3", "1/3", "4/6 · 67%")
        tap("Fatima Noor")
        await("Streak: 1 day")
        // Today has no next day: the server sends null.
        rule.onNodeWithText("▶").assertDoesNotExist()
        // ◀ moves to yesterday, where nothing was ticked, so the page shows 0% and no streak, and
        // ▶ back to today appears.
        tap("◀")
        await(label(today.minusDays(1)))
        shows("0% done", "Streak: 0 days", "▶")
    }

    @Test fun saveSeminarRefusesEachBadValue() {
        host()
        tap("New seminar")
        // Each check types one bad value into an otherwise valid form and fixes it before the next
        // check, so only one message can apply at a time.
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
        // 7:30 fails the HH:MM shape; 25:00 has the right shape but no real hour.
        refused("Time (HH:MM)", "25:00", "Enter a real time.")
        type("Time (HH:MM)", "19:30")
        refused("Maximum participants", "", "Enter how many people can join.")
        // 2001 is one above the allowed maximum of 2000.
        refused("Maximum participants", "2001", "Maximum participants must be between 1 and 2000.")
        type("Maximum participants", "40")
        // An empty duration is accepted, and the saved draft stores 90 minutes.
        type("Duration in minutes", "")
        tap("Save as draft")
        await("Draft saved.")
        val saved = hostPhone().meetings().single()
        assertEquals(listOf("DRAFT", 40, 90), listOf(saved.status, saved.maxParticipants, saved.durationMinutes))
    }

    @Test fun onlyDraftAndScheduledSeminarsCanBeCancelled() {
        val phone = hostPhone()
        // Created without a status; the test expects this to be the only seminar that can still be
        // cancelled.
        phone.createMeeting(JSONObject().put("title", "Draft talk").put("scheduledLocal", "2026-12-21T10:00"))
        // Started and ended through the API, so these seminars are LIVE and ENDED before the app
        // loads them.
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
        // A second cancel, on the seminar that is now cancelled, is refused as well.
        tap("Cancel seminar")
        await("This seminar can no longer be cancelled.")
        // The assertion expects meetings() to return the seminars in creation order.
        assertEquals(listOf("CANCELLED", "LIVE", "ENDED"), hostPhone().meetings().map { it.status })
    }

    @Test fun amalLinesStayOneToTwelveMoveInBoundsAndMustBeWritten() {
        host()
        tap("Amal list")
        // The editor starts with three lines from the server's list.
        until { model.amalLines.size == 3 }
        val seed = model.amalLines
        // Moving the first line up and the last line down both leave the list unchanged.
        tapAt("Move up", 0)
        tapAt("Move down", 2)
        assertEquals(seed, model.amalLines)
        tapAt("Move down", 0)
        assertEquals(listOf(seed[1], seed[0], seed[2]), model.amalLines)
        // From [1, 0, 2], two removes drop seed[1] and seed[0]; the third is refused because one
        // line must stay.
        repeat(3) { tapAt("Remove", 0) }
        assertEquals(listOf(seed[2]), model.amalLines)
        // A blank line blocks the save, so the server keeps the three seed texts.
        type("Amal 1", "   ")
        tap("Save")
        await("Write each amal line before saving.")
        assertEquals(seed.map { it.second }, hostPhone().amalWeek(null).items.map { it.text })
        // Starting from one line, twelve adds would reach 13; the count stops at 12.
        repeat(12) { tap("Add line") }
        assertEquals(12, model.amalLines.size)
    }

    /**
     * Sends the ◀ request through a proxy that holds it, switches back to the direct address and
     * opens a participant's report, then lets the held reply arrive; the model must keep the newer
     * report.
     */
    @Test fun aSlowerEarlierReportReplyIsDropped() {
        SeminarApi().openPhoneSession("+919811122233", "Fatima Noor")
        host()
        tap("Amal report")
        await(label(today))
        // Another address that answers like the replacement, but only once let go.
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { call ->
                arrived.countDown()
                release.await()
                // Forwards the path, query and cookies to the real server, so the held reply is a
                // genuine answer.
                val relay = URI(server.url + call.requestURI).toURL().openConnection() as HttpURLConnection
                call.requestHeaders["Cookie"]?.forEach { relay.addRequestProperty("Cookie", it) }
                val body = relay.inputStream.readBytes()
                call.sendResponseHeaders(relay.responseCode, body.size.toLong())
                call.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // The app reads the API address from this property, so only requests started from now
            // on go through the proxy.
            System.setProperty("ilmconnect.api", "http://127.0.0.1:${slow.address.port}")
            tap("◀")
            // Waiting here makes sure the ◀ request is already in flight before the address
            // switches back.
            arrived.await()
            System.setProperty("ilmconnect.api", server.url)
            tap("Fatima Noor")
            await("Streak: 0 days")
            release.countDown()
            // For two seconds the late reply must not replace the participant's report with the
            // general one; the timeout is the expected outcome.
            assertThrows(ComposeTimeoutException::class.java) { until(2) { model.amalReport?.userId == null } }
            shows(label(today), "Streak: 0 days")
            assertFalse(model.amalReportBusy)
        } finally {
            // Released again here so the proxy thread never stays blocked and stop() can return.
            release.countDown()
            slow.stop(0)
        }
    }
}
