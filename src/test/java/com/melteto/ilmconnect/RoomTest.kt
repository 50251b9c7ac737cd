/*
 * Drives the app's seminar room end to end under Robolectric and Compose tests. A host phone
 * (SeminarApi) sets up seminars, the UI or model gets this device in, and the test then delivers
 * events through the Room to check what RoomController and the screen show. The helpers build on
 * one another: seminarOf makes the seminar, joinFromHome or hostOpens enters it, and inRoom waits
 * for Phase.InRoom. Only after that are room and me usable, since they force RoomController.room
 * and cast the phase. RoomController's state is shared across a test, so one test can stop a call
 * and then reopen the seminar as host.
 */
package com.melteto.ilmconnect

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The seminar room: waiting, in the room, notices, the foreground service. */
class RoomTest : AppTest() {
    /**
     * Robolectric's Application, used to read the queued started and stopped services and the
     * notification channels.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Fails with a NullPointerException while RoomController holds no room, so read it only once a
     * room exists.
     */
    private val room get() = RoomController.room!!
    /**
     * The cast throws ClassCastException in any phase other than Phase.InRoom.
     */
    private val me get() = (RoomController.phase.value as Phase.InRoom).session

    /** The lifecycle library keeps its first factory, and with it the first test's Application. */
    private fun type(field: String, text: String) = rule.onNodeWithText(field).performTextInput(text)
    /** Types into the composer and sends; the field empties once the line is sent. */
    private fun send(field: String, text: String, button: String) {
        // Waiting for model.draft to empty before await(text) means the line found is the sent
        // one, not the text still sitting in the field.
        type(field, text); click(button); until { model.draft.isEmpty() }; await(text)
    }
    /**
     * Looks at the tree as it is now and accepts any number of matches, so it also serves
     * assertFalse checks, where a single-node lookup would fail on zero matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Runs the main looper's queued tasks, so a delivered metadata change has reached
     * RoomController.stage before the test reads it.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()
    private fun inRoom() = until { RoomController.phase.value is Phase.InRoom }

    /** A seminar as the app's own form saves it (host microphone on), live unless told. */
    private fun seminarOf(host: SeminarApi, live: Boolean = true, guestsMay: Boolean = true) = seminar(host).also {
        // Saves the settings the way the form does: hostMicrophone is on, and guestsMay sets both
        // the speak and the video permission for guests.
        host.updateMeeting(it.id, JSONObject().put("hostMicrophone", true)
            .put("allowListenerSpeak", guestsMay).put("allowParticipantVideo", guestsMay))
        // With live false the seminar stays unstarted, so a joiner waits until the test calls
        // startMeeting itself.
        if (live) host.startMeeting(it.id)
    }

    /** The stored participant joins from Home by code. */
    private fun joinFromHome(code: String) {
        // Waiting for the stored participant's name first means Home has loaded the signed-up user
        // before the code is typed.
        await("Aisha Khan"); type("Seminar code or link", code); click("Join seminar")
    }

    /** The signed-in host opens the seminar, as Start on its detail does. */
    private fun hostOpens(card: MeetingCard) {
        // Logs in through the model rather than the UI; the form turns to Meetings only once the
        // login goes through.
        model.email = "host@ilmconnect.example"; model.password = "bismillah"; model.login()
        until { model.form == Form.Meetings }
        // first throws NoSuchElementException if the card is missing from the host's list.
        model.open(model.meetings.first { it.id == card.id }); inRoom()
    }

    /** Another participant, on a phone of their own, joined by code. */
    private fun other(code: String): Pair<SeminarApi, LiveSession> = SeminarApi().let {
        // A second SeminarApi opens its own phone session and joins the seminar with that
        // session's token, so the server sees a separate participant.
        it.joinSession(code, "Omar Farooq", "", it.openPhoneSession("+919812345678", "Omar Farooq").token)
        // A LiveSession built by hand as a plain listener, with no mic and with chat and questions
        // allowed, for use with postChat and postQuestion.
        it to LiveSession("", Seat.LISTENER, code, null, "", canMic = false, allowChat = true, allowQuestions = true)
    }

    /** Runs the last SeminarService start the app asked for, as Android would. */
    private fun lastService(): SeminarService {
        var intent: Intent? = null
        // Drains every queued start and keeps the last, so the service is built from the newest
        // intent; with nothing queued, intent stays null.
        while (true) intent = shadowOf(app).nextStartedService ?: break
        // Builds the service with that intent and runs onCreate, then onStartCommand with flags 0
        // and startId 1, before the caller reads its foreground state.
        return Robolectric.buildService(SeminarService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun secure(): Boolean {
        var on = false
        // The infix and binds tighter than !=, so this reads as (flags and FLAG_SECURE) != 0. The
        // flag is read on the activity's own thread through the scenario.
        scenario.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        return on
    }

    @Test fun aListenerWaitsThenEntersOnceTheHostStarts() {
        val host = hostPhone()
        val card = seminarOf(host, live = false)
        signedUp(); launch(); joinFromHome(card.meetingCode)
        await("The host has not started the seminar yet.")
        // The service is read while the listener is still waiting, so the notification text
        // describes the wait.
        val service = lastService()
        val note = shadowOf(service).lastForegroundNotification
        assertEquals(card.title, note.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(note.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Waiting for the host"))
        assertEquals("Seminars", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(note.channelId).name)
        assertEquals(R.drawable.ic_notification, note.smallIcon.resId)
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
        // The listener enters on the host's start without any further tap.
        host.startMeeting(card.id); pass(5); inRoom(); await("Live")
        // Swiping the app away leaves the seminar, on the server too.
        service.onTaskRemoved(null)
        until { RoomController.phase.value == Phase.Idle }
        // A fresh join token for this user is then refused, which shows the server recorded the
        // leave.
        assertThrows(ApiException::class.java) { RoomController.api.joinToken(card.meetingCode) }
    }

    @Test fun aFailedEntryAfterWaitingEndsTheWaitWithANoticeAndJoinWorksAgain() {
        val host = hostPhone()
        val card = seminarOf(host, live = false)
        signedUp(); launch(); joinFromHome(card.meetingCode)
        await("The host has not started the seminar yet.")
        // Makes the next room connection fail with this message, so the entry that follows the
        // wait fails.
        Room.refuseNextConnect = "The audio server could not be reached."
        host.startMeeting(card.id); pass(5)
        await("The audio server could not be reached."); click("OK")
        // After OK the app is back on the Listen form, and a plain Join then enters normally.
        until { model.form == Form.Listen }
        click("Join"); inRoom()
    }

    @Test fun chatQuestionsLoudspeakerAndTheMicrophone() {
        val card = seminarOf(hostPhone())
        signedUp(); launch(); joinFromHome(card.meetingCode); inRoom()
        click("Chat"); send("Message", "Assalamu alaikum", "Send"); assertTrue(shown("You"))
        val (omar, seat) = other(card.meetingCode)
        omar.postChat(seat, "Wa alaikum assalam"); pass(5); await("Wa alaikum assalam"); assertTrue(shown("Omar Farooq"))
        click("Questions"); send("Your question", "What is sabr?", "Ask")
        // The button names the route to switch to, so once the earpiece is chosen it offers the
        // loudspeaker.
        click("Use earpiece"); await("Use loudspeaker")
        // A listener gets the mic only while the room's metadata gives them the floor.
        assertFalse(shown("Unmute"))
        // Listing the listener's own identity under speaking opens the floor.
        room.deliverMetadata("""{"speaking":["${me.identity}"]}""")
        await("You can speak. Tap Unmute."); click("Unmute"); await("Mute")
        assertTrue(room.localParticipant.isMicrophoneEnabled())
        // An empty speaking list both shows the notice and switches the live microphone off.
        room.deliverMetadata("""{"speaking":[]}""")
        await("The host turned your microphone off."); until { !room.localParticipant.isMicrophoneEnabled() }
        assertFalse(shown("Unmute"))
        // A speaker, with the 6-digit host code, has the mic from the start.
        model.leave(); await("OK"); click("OK")
        model.passcode = card.speakerPasscode; model.listen(); inRoom()
        click("Unmute"); await("Mute")
        // The service type is checked as a bit mask, since other types may be set alongside
        // microphone.
        assertTrue(lastService().foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0)
        click("Mute"); await("Unmute")
        assertFalse(room.localParticipant.isMicrophoneEnabled())
    }

    @Test fun theHostStartsHidesALetsSpeakAndEndsForEveryone() {
        val host = hostPhone()
        val card = seminarOf(host, live = false)
        val (omar, seat) = other(card.meetingCode)
        omar.postQuestion(seat, "What is sabr?")
        launch(); hostOpens(card)
        assertEquals(Seat.HOST, me.seat)
        assertFalse(secure())
        // For the host, playback capture leaves the speaker unmuted; the listener case in
        // pushesDropsAndScreenCaptureReachTheListener mutes it.
        RoomController.onPlaybackCapture(true); assertFalse(room.speakerMuted); RoomController.onPlaybackCapture(false)
        click("Questions"); await("What is sabr?"); click("Hide"); await("Omar Farooq · Hidden")
        // Once hidden, the question no longer appears in what the asker's side receives.
        assertTrue(omar.questions(seat).isEmpty())
        // Omar's phone enters the room: the host lets him speak and show video from People.
        val guest = omar.joinToken(card.meetingCode).identity
        fun granted(key: String): Boolean {
            // Decodes the middle, base64url part of the join token, whose metadata claim is itself
            // a JSON string.
            val claims = String(Base64.getUrlDecoder().decode(omar.joinToken(card.meetingCode).token.split(".")[1]))
            // optJSONArray gives null for a missing key, and Kotlin's toString on null gives
            // "null", so a missing list reads as not granted.
            return JSONObject(JSONObject(claims).getString("metadata")).optJSONArray(key).toString().contains(guest)
        }
        room.deliverJoined(guest, "Omar Farooq")
        click("People"); await("Omar Farooq")
        click("Let speak"); await("Stop speaking"); assertTrue(granted("speaking"))
        click("Let video"); await("Stop video"); assertTrue(granted("video"))
        room.deliverMedia(guest, microphone = true, camera = true); room.deliverActiveSpeakers(guest)
        await("Omar Farooq is speaking")
        val camera = room.remoteParticipants.values.single().getTrackPublication(Track.Source.CAMERA)!!.track as VideoTrack
        // The camera track gets one renderer while the guest is shown, and loses it when they
        // leave.
        until { camera.renderers.size == 1 }
        room.deliverLeft(guest); until { !shown("Omar Farooq") && camera.renderers.isEmpty() }
        click("End for everyone"); click("Yes, end it"); await("Seminar has ended.")
        // Ending for everyone reaches the server, where the public record turns ENDED.
        assertEquals("ENDED", host.publicSeminar(card.meetingCode).status)
        click("OK"); until { model.form == Form.Meetings }
    }

    @Test fun theSeminarsSwitchesOffLeaveTheHostNoButtonsForAGuest() {
        val card = seminarOf(hostPhone(), guestsMay = false)
        val guest = other(card.meetingCode).first.joinToken(card.meetingCode).identity
        launch(); hostOpens(card)
        room.deliverJoined(guest, "Omar Farooq")
        click("People"); await("Omar Farooq")
        // With guestsMay false, the host's People row offers neither grant.
        assertFalse(shown("Let speak")); assertFalse(shown("Let video"))
    }

    @Test fun leavingShowsANoticeStopsTheServiceAndUnsecuresTheWindow() {
        val card = seminarOf(hostPhone())
        signedUp(); launch(); joinFromHome(card.meetingCode); inRoom()
        // The listener's window is secure while in the room and loses the flag on leaving.
        assertTrue(secure())
        click("Leave"); click("Yes, leave"); await("You left the seminar.")
        // Leaving stops SeminarService by intent, which nextStoppedService shows.
        assertEquals(SeminarService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(secure())
        click("OK"); until { model.form == Form.Listen }
    }

    @Test fun pushesDropsAndScreenCaptureReachTheListener() {
        val card = seminarOf(hostPhone())
        val (omar, seat) = other(card.meetingCode)
        omar.postChat(seat, "First line")
        signedUp(); launch(); joinFromHome(card.meetingCode); inRoom()
        click("Chat"); await("First line")
        // A data packet adds a chat line with no server fetch; the later chat.moderated packet
        // with the same id c90 and status HIDDEN removes it.
        room.deliverData("""{"type":"chat","message":{"id":"c90","senderName":"Omar","body":"Pushed line"}}""")
        await("Pushed line")
        room.deliverData("""{"type":"chat.moderated","id":"c90","status":"HIDDEN"}""")
        until { !shown("Pushed line") }
        // For a listener, playback capture mutes the room's speaker.
        RoomController.onPlaybackCapture(true); assertTrue(room.speakerMuted)
        val dropped = room
        dropped.deliverDisconnect(DisconnectReason.UNKNOWN_REASON)
        await("Reconnecting to the seminar…"); pass(5)
        // Waits for a Room object different from the dropped one, not just a non-null one, and for
        // a cleared banner. speakerMuted still holding afterwards shows the capture state carried
        // into the new room.
        until { RoomController.room.let { it != null && it !== dropped } && RoomController.banner.value == null }
        await("Live"); assertTrue(room.speakerMuted)
        RoomController.onPlaybackCapture(false)
        // ROOM_CLOSED ends the seminar, where UNKNOWN_REASON led to a reconnect.
        room.deliverDisconnect(DisconnectReason.ROOM_CLOSED); await("Seminar has ended.")
    }

    @Test fun floorGrantsComeFromTheSpeakingListOfGuestIds() {
        val card = seminarOf(hostPhone())
        signedUp(); launch(); joinFromHome(card.meetingCode); inRoom()
        fun grant(metadata: String, open: Boolean) {
            room.deliverMetadata(metadata); settle()
            assertEquals(metadata, open, RoomController.stage.value.floorOpen)
        }
        val id = me.identity
        // Neither the bare id nor the "speaker:" form matches, so the floor stays shut. This holds
        // only if the identity carries the "guest:" prefix; otherwise removePrefix would leave the
        // full id.
        grant("""{"speaking":["${id.removePrefix("guest:")}","speaker:${id.removePrefix("guest:")}"]}""", false)
        // Unrelated entries are ignored, and the exact identity opens the floor.
        grant("""{"speaking":["host:h1","$id"]}""", true)
        grant("not json", true) // unparsable: the grants stay
        grant("""{"video":[]}""", false) // no speaking list: cleared
        grant("""{"speaking":["$id"]}""", true)
        grant("", false) // blank: cleared
    }

    @Test fun pushedQuestionsHiddenOrDeletedReachOnlyWhoMaySeeThem() {
        val card = seminarOf(hostPhone())
        val (omar, seat) = other(card.meetingCode)
        val first = omar.postQuestion(seat, "What is sabr?")!!.id
        fun push(id: String, status: String) = room.deliverData(
            """{"type":"question","question":{"id":"$id","attendeeName":"Omar","question":"Q $id","status":"$status"}}""")
        fun update(id: String, status: String) = room.deliverData("""{"type":"question.updated","id":"$id","status":"$status"}""")
        fun listed(vararg expected: Pair<String, String>) =
            until { RoomController.questions.value.map { it.id to it.status } == expected.toList() }
        signedUp(); launch(); joinFromHome(card.meetingCode); inRoom()
        listed(first to "OPEN")
        // For a listener, pushed HIDDEN and DELETED questions are dropped, and only the OPEN q93
        // is added after the existing one.
        push("q91", "HIDDEN"); push("q92", "DELETED"); push("q93", "OPEN")
        listed(first to "OPEN", "q93" to "OPEN")
        // An update to HIDDEN removes the question from a listener's list.
        update("q93", "HIDDEN"); listed(first to "OPEN")
        // Ends the listener's call directly, so the same test can reopen the seminar as host.
        RoomController.stopCall(Phase.Idle)
        // The host keeps hidden questions, with their status; deleted ones go for everyone.
        hostOpens(card); listed(first to "OPEN")
        // The host keeps q91 with its HIDDEN status, but DELETED q92 is still dropped.
        push("q91", "HIDDEN"); push("q92", "DELETED"); listed(first to "OPEN", "q91" to "HIDDEN")
        // For the host, updates change a question's status in place, and DELETED removes q91 from
        // the list.
        update(first, "HIDDEN"); update("q91", "DELETED"); listed(first to "HIDDEN")
        room.deliverData("""{"type":"meeting.ended"}"""); await("Seminar has ended.")
    }
}
