/*
 * Drives the participant's side through MainActivity: home, the drawer, checklist, progress,
 * profile and joining. Hosts and other phones act through their own SeminarApi clients. Taps go
 * only to nodes whose bounds start on screen, because the closed drawer keeps duplicate texts to
 * the left of it. Several tests call the model directly and hold the server's monitor with
 * synchronized(server), so no request is answered until the block ends. That lets them change
 * state before a reply lands and check that the reply is ignored or rolled back; settled() then
 * waits for the model's coroutines to finish.
 */
package com.melteto.ilmconnect

import android.content.Intent
import android.net.Uri
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

class ParticipantTest : AppTest() {
    /**
     * An ISO date string for today in Asia/Kolkata, compared with the practice sheet's date.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Kolkata")).toString()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun back() {
        // Idles before and after, so the back press acts on the current screen and its effects
        // land before any assertion.
        rule.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }
    /**
     * The closed drawer sits left of the screen, so its nodes have negative left bounds.
     */
    private val shown = SemanticsMatcher("on screen") { it.boundsInRoot.left >= 0f }
    /** Taps the one node with this text that is on the screen: the closed drawer keeps copies off it. */
    private fun tap(text: String) {
        // Waits for exactly one visible match, so the click cannot hit a hidden copy.
        until { rule.onAllNodes(hasText(text) and shown).fetchSemanticsNodes().size == 1 }
        rule.onNode(hasText(text) and shown).performClick()
    }
    /** Waits until every coroutine the model launched has finished. */
    private fun settled() = until { model.viewModelScope.coroutineContext.job.children.none() }

    @Test fun startShowsHomeTabsAndBackUnwinds() {
        launch()
        await("IlmConnect")
        // With no stored account, the join button stays disabled.
        rule.onNodeWithText("Join seminar").assertIsNotEnabled()
        click("Checklist")
        until { model.form == Form.Checklist }
        back()
        assertEquals(Form.Home, model.form)
        click("Profile")
        // The first back closes the drawer opened on Profile and leaves the form unchanged; the
        // second back returns home.
        rule.onNodeWithContentDescription("Account").performClick()
        back()
        assertEquals(Form.Profile, model.form)
        back()
        assertEquals(Form.Home, model.form)
    }

    @Test fun registerNameAndNumberFromDrawer() {
        launch()
        rule.onNodeWithContentDescription("Account").performClick()
        tap("Change mobile number")
        await("Your mobile number")
        // With both fields empty, the number is checked first, then the name.
        click("Save")
        await("Enter the mobile number.")
        type("Mobile number", "98765 43210")
        click("Save")
        await("Enter your name.")
        type("Name", "Aisha Khan")
        click("Save")
        until { model.form == Form.Home }
        // Ten digits typed with a space are stored with +91 in front.
        assertEquals("+919876543210", AccountStore(ApplicationProvider.getApplicationContext()).read()?.phone)
        rule.onNodeWithText("Join seminar").assertIsEnabled()
    }

    @Test fun joinFromHome() {
        signedUp()
        val host = hostPhone()
        val live = seminar(host)
        val gone = seminar(host, "Old lesson").also { host.cancelMeeting(it.id) }
        launch()
        // Two characters are too short to be a seminar code.
        type("Seminar code or link", "ab")
        click("Join seminar")
        await("Enter the seminar link or code.")
        type("Seminar code or link", gone.meetingCode)
        click("Join seminar")
        await("This seminar was cancelled.")
        // A full link is reduced to the code that follows /join/.
        type("Seminar code or link", "https://seminars.example/join/${live.meetingCode}")
        click("Join seminar")
        until { model.phase.value is Phase.Waiting }
        assertEquals(live.meetingCode, model.code)
    }

    @Test fun invitationLinkAsksForNumberThenJoins() {
        val meeting = seminar(hostPhone())
        // A VIEW intent carrying a join link opens the invitation for that seminar.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://seminars.example/join/${meeting.meetingCode}"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        await("Tafsir of Surah Yusuf")
        type("Your name", "Aisha Khan")
        // Two digits fail the 6-digit check before any number is asked for.
        type("Host code (speakers only)", "12")
        click("Join")
        await("The host code is 6 digits.")
        type("Host code (speakers only)", "")
        // With no stored number, the join goes through the mobile-number form and then continues
        // into the waiting phase.
        click("Enter mobile number")
        type("Mobile number", "9876543210")
        click("Save")
        until { model.phase.value is Phase.Waiting }
        // The host sees exactly one attendee, under the typed name.
        assertEquals("Aisha Khan", hostPhone().attendance(meeting.id).single().name)
    }

    @Test fun historyOnHomeAndMySeminars() {
        val me = signedUp()
        val host = hostPhone()
        // Four seminars are joined in order; home shows only the three newest, so Lesson 1 appears
        // only under See all.
        val seminars = (1..4).map { seminar(host, "Lesson $it") }
        seminars.forEach { SeminarApi().joinSession(it.meetingCode, me.name, "", me.token) }
        // The host ticks the last seminar, which then shows as Checked.
        host.setAttendance(seminars[3].id, host.attendance(seminars[3].id).single().id, true)
        launch()
        await("Lesson 4")
        listOf("Lesson 3", "Lesson 2", "Checked").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Lesson 1").assertDoesNotExist()
        click("See all")
        await("Lesson 1")
        assertEquals(Form.Seminars, model.form)
    }

    @Test fun checklistTicksAndMovesBetweenDays() {
        val me = signedUp()
        launch()
        click("Checklist")
        until { model.practice != null }
        val item = model.practice!!.items.first()
        // The content description carries the item text and its state; ticking shows a check mark
        // and saves the tick to the server.
        rule.onNodeWithContentDescription("${item.text}, not done").performClick()
        await("✓")
        assertTrue(SeminarApi().practiceSheet(me.token).items.first().checked)
        click("◀")
        until { model.practice?.date == LocalDate.parse(today).minusDays(1).toString() }
        click("▶")
        until { model.practice?.date == today }
    }

    @Test fun progressSwitchesRangeAndMoves() {
        val me = signedUp()
        // Item id 1 is ticked today, so the week shows one done out of its possible count.
        SeminarApi().setPracticeCheck(me.token, 1, today, true)
        launch()
        click("Progress")
        until { model.progress != null }
        val week = model.progress!!
        await("1 of ${week.possible} done")
        // The current week has no next range, so ▶ is hidden.
        rule.onNodeWithText("▶").assertDoesNotExist()
        click("Month")
        until { model.progress?.range == "month" }
        val month = model.progress!!
        click("◀")
        // ◀ loads the month reply's previous anchor, and ▶ returns to the first anchor.
        until { model.progress?.anchor == month.previous }
        click("▶")
        until { model.progress?.anchor == month.anchor }
    }

    @Test fun profileSignOutAndHostSignIn() {
        val me = signedUp()
        launch()
        click("Profile")
        await(me.phone)
        // Sign-out clears the stored account and ends the server session, so the old token fails
        // afterwards.
        tap("Sign out")
        await("Enter your name and mobile number before joining.")
        assertNull(AccountStore(ApplicationProvider.getApplicationContext()).read())
        assertTrue(runCatching { SeminarApi().appHistory(me.token) }.isFailure)
        rule.onNodeWithText("Join seminar").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Account").performClick()
        tap("Host sign in")
        until { model.form == Form.Login }
    }

    @Test fun phoneNumberNormalising() {
        launch()
        // Calls the model directly, to check many inputs without typing each one.
        val m = model
        m.name = "Aisha Khan"
        // Each pair maps typed text to the stored number or the error. For example, 098765-43211
        // drops the leading 0 and the separators and gains +91, +44 numbers keep their own code,
        // and 98765 is too short.
        listOf(
            "98765 43210" to "+919876543210", "098765-43211" to "+919876543211",
            "0009876543212" to "+919876543212", "+91 98765-43213" to "+919876543213",
            "+44 20 7946 0958" to "+442079460958", "+12345" to "Enter a valid mobile number.",
            "98765" to "Enter the mobile number.", "0000098765" to "Enter the mobile number.",
        ).forEach { (typed, expected) ->
            m.phone = typed
            m.savePhone(thenJoin = false)
            settled()
            // The typed text is the assertion message, so a failure names its case.
            assertEquals(typed, expected, m.error ?: m.account?.phone)
        }
        // A SIM-1 number fills and locks the field and wins over typing.
        val sims = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSystemService(SubscriptionManager::class.java))
        // A slot-0 subscription with id 1, the slot SimPhone reads.
        sims.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo())
        sims.setPhoneNumber(1, "+919800000001")
        // Without this permission, SimPhone returns null.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions("android.permission.READ_PHONE_NUMBERS")
        // Reopening the phone form reads the SIM again.
        m.form = Form.Phone
        await("From SIM 1")
        // The typed digits are ignored, and the SIM number is saved instead.
        type("Mobile number", "123")
        click("Save")
        settled()
        assertEquals("+919800000001", m.account?.phone)
    }

    @Test fun seminarCode() {
        // Takes the code after /join/ or /s/, cutting it at ? and, in the second case, at -;
        // surrounding spaces are trimmed.
        mapOf(
            "https://seminars.example/join/AB12CD?x=1" to "AB12CD", "x/join/AB-12" to "AB",
            "https://seminars.example/s/EF34?y=1" to "EF34", "  GH56  " to "GH56",
        ).forEach { (raw, code) -> assertEquals(raw, code, SeminarApi.seminarCode(raw)) }
        // Links whose code is under 4 characters change nothing.
        launch()
        // AB1 has three characters, so the invite is ignored and the code stays empty.
        model.openInvite("https://seminars.example/join/AB1")
        assertEquals(Form.Home, model.form)
        assertEquals("", model.code)
    }

    @Test fun togglePracticeRestoresOnFailure() {
        val me = signedUp()
        launch()
        click("Checklist")
        until { model.practice != null }
        val app = model
        val sheet = app.practice!!
        // Ending the session on the server makes the next save fail.
        SeminarApi().appLogout(me.token)
        // The replacement answers nothing while the test holds it, so the save cannot finish early.
        synchronized(server) {
            // The tick flips at once, before the save is answered.
            app.togglePractice(sheet.items[1].id)
            assertTrue(app.practice!!.items[1].checked)
        }
        // The failure restores the sheet exactly as it was and asks for the number again.
        await("Enter your mobile number again.")
        assertEquals(sheet, app.practice)
        // A sheet without a date is not saved nor flipped.
        app.practice = sheet.copy(date = "")
        app.togglePractice(sheet.items[1].id)
        assertEquals(sheet.copy(date = ""), app.practice)
    }

    @Test fun refreshProgressDropsStaleReplies() {
        signedUp()
        launch()
        click("Progress")
        until { model.progress != null }
        val m = model
        val week = m.progress!!
        // Each reply below comes back after its range, anchor or account changed: the replacement
        // answers nothing while the test holds it.
        synchronized(server) { m.showProgress("month"); m.progressRange = "week" }; settled()
        synchronized(server) { m.moveProgress(week.previous); m.progressAnchor = null }; settled()
        // The far-future anchor is reset at once, so this reply is stale as well.
        synchronized(server) { m.moveProgress("2999-01-01"); m.progressAnchor = null }; settled()
        assertEquals(week, m.progress)
        assertNull(m.progressError)
        // Clearing the account also makes a pending reply stale.
        synchronized(server) { m.showProgress("month"); m.account = null }; settled()
        assertEquals(week, m.progress)
    }
}
