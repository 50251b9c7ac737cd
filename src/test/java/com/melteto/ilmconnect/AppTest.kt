package com.melteto.ilmconnect

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import seminars.SeminarServer

/**
 * Runs MainActivity against a fresh seminar API replacement per test. Other people (the host,
 * other participants) use SeminarApi clients of their own, as other phones would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val server = SeminarServer().start(0).also { System.setProperty("ilmconnect.api", it.url) }
    lateinit var scenario: ActivityScenario<MainActivity>

    @After fun stopAll() {
        if (RoomController.phase.value != Phase.Idle) RoomController.stopCall(Phase.Idle)
        RoomController.api.clear()
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    fun launch(intent: Intent? = null) {
        // The lifecycle library keeps its first AndroidViewModelFactory, and with it an earlier test's
        // Application (and that test's stored account): drop it so AppModel gets this test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    val model: AppModel get() {
        var found: AppModel? = null
        scenario.onActivity { found = androidx.lifecycle.ViewModelProvider(it)[AppModel::class.java] }
        return found!!
    }

    /** A participant registered on the replacement and stored on this phone, as after Form.Phone. */
    fun signedUp(name: String = "Aisha Khan", phone: String = "+919876543210"): AppAccount {
        val session = SeminarApi().openPhoneSession(phone, name)
        return AppAccount(session.token, session.name, session.phone, session.userId)
            .also { AccountStore(ApplicationProvider.getApplicationContext()).write(it) }
    }

    /** The seeded host, signed in on another phone. */
    fun hostPhone(): SeminarApi = SeminarApi().apply { login("host@ilmconnect.example", "bismillah") }

    /** A seminar the host scheduled, with chat and questions on. */
    fun seminar(host: SeminarApi, title: String = "Tafsir of Surah Yusuf"): MeetingCard = host.createMeeting(
        JSONObject().put("title", title).put("scheduledLocal", "2026-12-20T18:00").put("timezone", "Asia/Calcutta")
            .put("allowChat", true).put("allowQuestions", true).put("status", "SCHEDULED")
            .put("maxParticipants", 50)
    )

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** Waits, letting the app's work and the main looper run, until the condition holds. */
    fun until(seconds: Long = 10, condition: () -> Boolean) =
        rule.waitUntil(seconds * 1000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Waits until text shows. */
    fun await(text: String, seconds: Long = 10) =
        until(seconds) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the main looper's clock run, for the app's polls and delays. */
    fun pass(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        rule.waitForIdle()
    }
}
