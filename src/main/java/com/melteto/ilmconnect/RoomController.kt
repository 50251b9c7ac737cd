/*
 * Runs one live seminar call at a time as a process-wide singleton. joinListener or openHost
 * checks input and gets a token through SeminarApi; enter records the session; connect builds a
 * LiveKit Room and feeds its events to onRoomEvent. Room metadata and data messages flow through
 * applyGrants and onSeminarData, which update the grant sets, floor and camera state, and the chat
 * and question lists; publishStage folds this state with LiveKit's participants into a
 * StageSnapshot. The UI reads the phase, stage, chat, questions and banner flows, and stopCall
 * tears everything down and resets every field. start must run first, since app is lateinit and
 * most paths read it.
 */
package com.melteto.ilmconnect

import android.app.Application
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object RoomController {

  private const val TAG = "IlmConnect"
  /**
   * Shared SeminarApi; its fetch and post calls below are wrapped in Dispatchers.IO.
   */
  val api = SeminarApi()
  /**
   * Set only by start; reading it earlier throws UninitializedPropertyAccessException.
   */
  lateinit var app: Application
    private set
  /**
   * Main.immediate starts work launched from the main thread without a dispatch hop. SupervisorJob
   * keeps one failed child from cancelling the other jobs.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Taken only by connect, so two connects never build rooms at the same time.
   */
  private val gate = Mutex()

  private val _phase = MutableStateFlow<Phase>(Phase.Idle)
  val phase: StateFlow<Phase> = _phase
  private val _stage = MutableStateFlow(StageSnapshot())
  val stage: StateFlow<StageSnapshot> = _stage
  internal val _chat = MutableStateFlow<List<ChatLine>>(emptyList())
  val chat: StateFlow<List<ChatLine>> = _chat
  internal val _questions = MutableStateFlow<List<QuestionLine>>(emptyList())
  val questions: StateFlow<List<QuestionLine>> = _questions
  internal val _banner = MutableStateFlow<String?>(null)
  val banner: StateFlow<String?> = _banner

  /**
   * The current LiveKit room; connect replaces it, and stopCall or a failed connect sets it to
   * null.
   */
  internal var room: Room? = null
  /**
   * Collects the current room's events; cancelled before that room is released.
   */
  private var roomJob: Job? = null
  private var waitJob: Job? = null
  private var chatJob: Job? = null
  /**
   * Stale work compares against this with ===: the wait poll and scheduleReconnect stop once it no
   * longer holds the LiveSession they started with.
   */
  internal var session: LiveSession? = null
  internal var liveUrl: String? = null
  internal var liveToken: String? = null
  /**
   * Set by stopCall and cleared by connect and the wait path; while true, Disconnected events and
   * scheduleReconnect do nothing.
   */
  internal var leaving = false
  /**
   * Counts drops since the last successful connect, which resets it to 0; scheduleReconnect gives
   * up at 40.
   */
  private var reconnects = 0
  /**
   * Capture policy in force before the first block, or null when nothing is saved, so repeated
   * blocks keep the first value.
   */
  private var savedCapturePolicy: Int? = null
  /**
   * Last value from onPlaybackCapture; connect applies it as the speaker mute for non-hosts.
   */
  private var playbackCaptured = false
  private var loudspeaker = true
  /**
   * True only while a listener without canMic has been granted the microphone; it forces
   * communication audio mode.
   */
  private var floorOpen = false
  internal var micOn = false
  internal var cameraOpen = false
  private var cameraPrompt = false
  /**
   * Guest identities allowed to speak, from metadata key speaking or from setFloor.
   */
  private val speaking = linkedSetOf<String>()
  private val cameras = linkedSetOf<String>()
  /**
   * Which track each renderer shows, so showCamera can detach the old track first.
   */
  private val shownTracks = linkedMapOf<TextureViewRenderer, VideoTrack>()
  /**
   * Starts at 0, so the first report passes the 60-second check.
   */
  private var lastVoiceNote = 0L

  fun start(application: Application) {
    app = application
  }

  /** Resolve the code, register the listener, and join (or wait for the host). */
  @Throws(ApiException::class)
  suspend fun joinListener(name: String, rawCode: String, passcode: String, appToken: String) {
    // Input checks run in order, and the first failure's message is the one thrown.
    val code = SeminarApi.seminarCode(rawCode)
    // A non-blank passcode joins as SPEAKER and replaces the mobile-number requirement.
    val wantsPasscode = passcode.trim().isNotEmpty()
    if (code.length < 4) throw ApiException("Enter the seminar link or code.")
    if (!wantsPasscode && appToken.trim().isEmpty()) throw ApiException("Enter your mobile number to join.")
    if (name.trim().length < 2) throw ApiException("Enter your name.")
    // Checked after trimming: " 123456 " passes, while "12345" and "12a456" fail.
    if (wantsPasscode && !passcode.trim().matches(Regex("\\d{6}"))) throw ApiException("The host code is 6 digits.")

    // Status is checked before joinSession, so an ended or cancelled seminar never registers the
    // listener.
    val info = withContext(Dispatchers.IO) { api.publicSeminar(code) }
    if (info.status == "ENDED") throw ApiException("Seminar has ended.")
    if (info.status == "CANCELLED") throw ApiException("This seminar was cancelled.")

    withContext(Dispatchers.IO) { api.joinSession(code, name, passcode, appToken) }

    // identity stays blank until enter takes it from the token. A speaker's mic right follows
    // hostMicrophone and a listener's follows attendeeMicrophone.
    val candidate = LiveSession(
      title = info.title,
      seat = if (wantsPasscode) Seat.SPEAKER else Seat.LISTENER,
      code = code,
      meetingId = null,
      identity = "",
      canMic = if (wantsPasscode) info.hostMicrophone else info.attendeeMicrophone,
      allowChat = info.allowChat,
      allowQuestions = info.allowQuestions,
      allowListenerSpeak = info.allowListenerSpeak,
      allowParticipantVideo = info.allowParticipantVideo,
    )

    if (info.status != "LIVE") {
      // Holding the candidate keeps the poll's === check true until another join or stopCall
      // replaces it.
      session = candidate
      // Cleared as connect() does, so a call left earlier does not end this poll at once.
      leaving = false
      blockPlaybackCapture()
      MeetingWindowGuard.setProtected(true)
      _phase.value = Phase.Waiting(info.title)
      // canMic is false while waiting, since there is no room to speak into yet.
      SeminarService.start(app, info.title, "Waiting for the host. You can lock the phone.", canMic = false)
      waitJob?.cancel()
      // Poll until the host goes live, then enter outside this job (enter cancels waitJob).
      waitJob = scope.launch {
        // Each round sleeps 4 s before checking, so the first status check comes 4 s after this
        // function returns.
        while (session === candidate && !leaving) {
          delay(4000)
          try {
            // A failed fetch or joinToken lands in the catch below, and the loop tries again.
            val status = withContext(Dispatchers.IO) { api.publicSeminar(code) }.status
            if (status == "ENDED" || status == "CANCELLED") {
              stopCall(Phase.Notice("Seminar has ended.", rejoin = false))
              return@launch
            }
            if (status == "LIVE") {
              val token = withContext(Dispatchers.IO) { api.joinToken(code) }
              scope.launch {
                try {
                  enter(candidate, token)
                } catch (error: Exception) {
                  _banner.value = error.message
                  // The poll has ended, so a failed entry ends the wait with a notice that leads
                  // back to the join form.
                  if (_phase.value is Phase.Waiting) stopCall(Phase.Notice(error.message ?: "Could not join the seminar.", rejoin = true))
                }
              }
              return@launch
            }
          } catch (_: Exception) {
            // Keep waiting through brief network drops.
          }
        }
      }
      // Returns normally with the phase set to Waiting; entry happens later from the poll.
      return
    }

    val token = withContext(Dispatchers.IO) { api.joinToken(code) }
    enter(candidate, token)
  }

  /** The host starts or rejoins their own seminar. */
  suspend fun openHost(card: MeetingCard) {
    // Only a card that is not LIVE is started; a LIVE card is rejoined with just a new host token.
    if (card.status != "LIVE") withContext(Dispatchers.IO) { api.startMeeting(card.id) }
    val token = withContext(Dispatchers.IO) { api.hostToken(card.id) }
    // Only host sessions get a meetingId, so moderate and endForEveryone do nothing for listeners
    // and speakers.
    val candidate = LiveSession(
      title = card.title,
      seat = Seat.HOST,
      code = null,
      meetingId = card.id,
      identity = token.identity,
      canMic = card.hostMicrophone,
      allowChat = card.allowChat,
      allowQuestions = card.allowQuestions,
      allowListenerSpeak = card.allowListenerSpeak,
      allowParticipantVideo = card.allowParticipantVideo,
    )
    enter(candidate, token)
  }

  fun setLoudspeaker(enabled: Boolean) {
    // Stored before the launch so applyLoudspeaker reads the new value. Without a room, only the
    // snapshot's loudspeaker flag changes.
    loudspeaker = enabled
    scope.launch { applyLoudspeaker() }
  }

  internal suspend fun enter(next: LiveSession, token: LiveToken) {
    // Stops any waiting poll so it cannot start a second entry.
    waitJob?.cancel()
    // A non-blank token identity wins; otherwise the session keeps its own, which stays blank for
    // a joining listener.
    val ready = next.copy(identity = token.identity.ifBlank { next.identity })
    liveUrl = token.url
    liveToken = token.token
    session = ready
    blockPlaybackCapture()
    // Passes false for hosts and true for every other seat.
    MeetingWindowGuard.setProtected(ready.seat != Seat.HOST)
    try {
      connect(token.url, token.token, ready)
    } catch (error: Exception) {
      // Clearing the session makes stale polls and reconnects for this entry stop.
      session = null
      // A failed entry from the waiting poll leaves the Waiting phase to the poll's notice, which
      // lifts protection and the capture block.
      if (_phase.value !is Phase.Waiting) {
        MeetingWindowGuard.setProtected(false)
        restorePlaybackCapture()
      }
      throw error
    }
    // The phase turns InRoom only after connect succeeds.
    _phase.value = Phase.InRoom(ready)
    // The mic flag needs both canMic and RECORD_AUDIO. The camera flag needs CAMERA and
    // cameraOpen, which applyGrants may have set during connect.
    SeminarService.start(app, ready.title, "Audio stays on when the phone is locked.", canMic = ready.canMic && micPermission(), canCamera = cameraOpen && cameraPermission())
    chatJob?.cancel()
    // Restarts the list poll for this session, replacing any earlier poll.
    chatJob = scope.launch { pollRoomLists(ready) }
  }

  internal suspend fun connect(url: String, token: String, live: LiveSession) {
    // Runs before the lock, so the block holds even while another connect is waiting.
    blockPlaybackCapture()
    gate.withLock {
      // Clearing leaving lets Disconnected events from the new room reach the reconnect logic.
      leaving = false
      micOn = false
      cameraOpen = false
      cameraPrompt = false
      shownTracks.clear()
      // The old collector is cancelled before the old room is released, so its teardown events
      // never reach onRoomEvent.
      roomJob?.cancel()
      room?.release()
      // adaptiveStream and dynacast let LiveKit fit received and sent video to what is actually
      // rendered and subscribed.
      val next = LiveKit.create(
        appContext = app,
        options = RoomOptions(
          adaptiveStream = true,
          dynacast = true,
          audioTrackCaptureDefaults = LocalAudioTrackOptions(false, true, false, false, false),
          audioTrackPublishDefaults = AudioTrackPublishDefaults(32_000, false, true),
        ),
        overrides = LiveKitOverrides(
          audioOptions = AudioOptions(MeetingWindowGuard.playbackAudioType()),
        ),
      )
      // Starts with the speakerphone first; applyLoudspeaker then sets the order for the user's
      // choice.
      next.audioSwitchHandler?.preferredDeviceList = listOf(
        AudioDevice.Speakerphone::class.java,
        AudioDevice.BluetoothHeadset::class.java,
        AudioDevice.WiredHeadset::class.java,
        AudioDevice.Earpiece::class.java,
      )
      room = next
      // The collector starts before connect, so the Connected event is seen.
      roomJob = scope.launch { next.events.collect { onRoomEvent(it) } }
      try {
        // Joins without publishing; the mic and camera are turned on later through setMic and
        // applyGrants.
        next.connect(url = url, token = token, options = ConnectOptions(audio = false, video = false))
        reconnects = 0
        // Grants from the join metadata apply at once rather than waiting for a metadata event.
        applyGrants(next.metadata)
        applyLoudspeaker()
        if (live.seat != Seat.HOST) next.setSpeakerMute(playbackCaptured)
        publishStage(next)
      } catch (error: Exception) {
        Log.e(TAG, "connect failed", error)
        // A failed room is released and cleared, so room never points at it; callers get an
        // ApiException.
        next.release()
        room = null
        throw ApiException(error.message ?: "Could not open the seminar audio.")
      }
    }
  }

  /**
   * Runs on the main thread via roomJob. Events that arrive after stopCall find room null and are
   * dropped.
   */
  internal fun onRoomEvent(event: RoomEvent) {
    val current = room ?: return
    when (event) {
      is RoomEvent.Disconnected -> {
        if (leaving) return
        // Other reasons retry with the current session; with no session nothing happens.
        when (event.reason) {
          DisconnectReason.ROOM_DELETED, DisconnectReason.ROOM_CLOSED -> {
            stopCall(Phase.Notice("Seminar has ended.", rejoin = false))
            return
          }
          DisconnectReason.DUPLICATE_IDENTITY -> {
            stopCall(Phase.Notice("This seminar is open in another window.", rejoin = true))
            return
          }
          else -> session?.let { scheduleReconnect(it) }
        }
      }
      is RoomEvent.DataReceived -> {
        // Accepts a missing topic or "seminar" and decodes the payload as UTF-8. It returns early
        // because only the lists or the phase change.
        if (event.topic == null || event.topic == "seminar") onSeminarData(String(event.data, Charsets.UTF_8))
        return
      }
      is RoomEvent.RoomMetadataChanged -> applyGrants(event.newMetadata)
      is RoomEvent.ParticipantPermissionsChanged -> applyGrants(current.metadata)
      is RoomEvent.Connected, is RoomEvent.Reconnected -> applyGrants(current.metadata)
      is RoomEvent.TrackPublished, is RoomEvent.TrackUnpublished,
      is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted -> Unit
      is RoomEvent.ConnectionQualityChanged -> {
        // Quality changes are not part of the snapshot, so publishStage is skipped.
        noteVoice(event)
        return
      }
      else -> Unit
    }
    // Skipped if handling this event replaced or cleared the room.
    if (room === current) publishStage(current)
  }

  /** Reports a poor or lost connection of the local speaker, at most once a minute. */
  private fun noteVoice(event: RoomEvent.ConnectionQualityChanged) {
    // Only a host's or speaker's own poor or lost link is reported; listeners and other
    // participants are ignored.
    val live = session ?: return
    if (live.seat == Seat.LISTENER) return
    if (event.participant.idText() != room?.localParticipant?.idText()) return
    if (event.quality != ConnectionQuality.POOR && event.quality != ConnectionQuality.LOST) return
    val now = System.currentTimeMillis()
    // With the last report at 50_000 ms, a report at 100_000 is dropped (50_000 < 60_000), and one
    // at 110_000 goes out.
    if (now - lastVoiceNote < 60_000L) return
    lastVoiceNote = now
    val quality = if (event.quality == ConnectionQuality.LOST) "lost" else "poor"
    scope.launch(Dispatchers.IO) { postNoteVoice(live, quality) }
  }

  internal fun scheduleReconnect(live: LiveSession) {
    // Drops from a replaced or ended session are ignored.
    if (leaving || session !== live) return
    // retryConnect backs off per attempt (see RetryConnect.kt); after 40 attempts it gives up.
    if (reconnects >= 40) {
      // Hosts get rejoin = false; listeners and speakers are offered a rejoin.
      stopCall(Phase.Notice("The audio connection dropped. Join again.", rejoin = live.seat != Seat.HOST))
      return
    }
    // attempt is zero-based: the first drop passes 0, the 40th passes 39, and the 41st ends the
    // call.
    val attempt = reconnects
    reconnects += 1
    _banner.value = "Reconnecting to the seminar…"
    scope.launch { retryConnect(attempt, live) }
  }

  private fun onSeminarData(raw: String) {
    // Payloads that are not JSON objects are ignored, as are unknown types.
    val event = try { JSONObject(raw) } catch (_: Exception) { return }
    when (event.optString("type")) {
      "question" -> {
        // A line that questionLine cannot build (null) is dropped.
        val line = api.questionLine(event.optJSONObject("question"), session?.identity ?: "") ?: return
        addQuestion(line)
      }
      "question.updated" -> {
        val id = event.optString("id")
        val status = event.optString("status")
        // A host keeps a HIDDEN question with its new status, while other seats remove it; DELETED
        // removes it for everyone.
        if (status == "DELETED" || (status == "HIDDEN" && session?.seat != Seat.HOST))
          _questions.value = _questions.value.filterNot { it.id == id }
        else _questions.value = _questions.value.map { if (it.id == id) it.copy(status = status) else it }
      }
      "chat" -> {
        val line = api.chatLine(event.optJSONObject("message"), session?.identity ?: "") ?: return
        addChat(line)
      }
      "chat.moderated" -> {
        val id = event.optString("id")
        val status = event.optString("status")
        // Chat has no host exception: hidden or deleted messages leave every list.
        if (status == "HIDDEN" || status == "DELETED")
          _chat.value = _chat.value.filterNot { it.id == id }
      }
      "meeting.ended" -> stopCall(Phase.Notice("Seminar has ended.", rejoin = false))
    }
  }

  private fun addChat(line: ChatLine) {
    // Updates in place when the id already exists, keeping its position; otherwise it appends.
    _chat.value = if (_chat.value.any { it.id == line.id }) _chat.value.map { if (it.id == line.id) line else it } else _chat.value + line
  }

  private fun addQuestion(line: QuestionLine) {
    // Same visibility rule as question.updated, so a hidden question never reaches a listener's
    // list.
    if (line.status == "DELETED" || (line.status == "HIDDEN" && session?.seat != Seat.HOST)) return
    _questions.value = if (_questions.value.any { it.id == line.id }) _questions.value.map { if (it.id == line.id) line else it } else _questions.value + line
  }

  /** Reload chat and questions from the server. */
  private suspend fun refreshRoomLists(live: LiveSession) {
    try {
      // One try covers both fetches, so a chat failure also skips the question refresh. Lists that
      // are turned off are not fetched.
      if (live.allowChat) _chat.value = withContext(Dispatchers.IO) { api.chat(live) }
      if (live.allowQuestions) _questions.value = withContext(Dispatchers.IO) { api.questions(live) }
    } catch (_: Exception) {
      // Failures keep the current lists.
    }
  }

  /** Recompute every visible derivation from LiveKit's own state. */
  internal fun publishStage(activeRoom: Room) {
    // The local participant is included, so counts and the roster contain you.
    val everyone = activeRoom.remoteParticipants.values + activeRoom.localParticipant
    // Picks the first active speaker, in LiveKit's order, whose mic is on and who holds the floor.
    val theirVoice = activeRoom.activeSpeakers.firstOrNull { it.isMicrophoneEnabled() && it.onTheFloor() }
    _stage.value = StageSnapshot(
      connection = when (activeRoom.state) {
        Room.State.CONNECTED -> "Live"
        Room.State.RECONNECTING -> "Reconnecting"
        else -> "Connecting"
      },
      speakers = everyone.filter { it.isMicrophoneEnabled() && it.onTheFloor() }
        .map { it.name?.takeIf(String::isNotBlank) ?: "Speaker" },
      speaking = theirVoice?.name?.takeIf(String::isNotBlank),
      listeners = everyone.count { participant -> participant.idText().let { id -> id.isNotEmpty() && !id.startsWith("host:") && !id.startsWith("speaker:") } },
      people = everyone.map { participant ->
        val id = participant.idText()
        val speakerSeat = id.startsWith("host:") || id.startsWith("speaker:")
        // Host and speaker seats can always speak and show video; guests can only when they appear
        // in speaking or cameras.
        PersonLine(identity = id, name = participant.name?.takeIf(String::isNotBlank) ?: "Participant", host = speakerSeat, you = id.isNotEmpty() && id == activeRoom.localParticipant.idText(), micOn = participant.isMicrophoneEnabled(), cameraOn = participant.isCameraEnabled(), canSpeak = speakerSeat || speaking.contains(id), canVideo = speakerSeat || cameras.contains(id))
      }.sortedWith(NameThenComparator(HostFirstComparator())),
      micOn = micOn, loudspeaker = loudspeaker, floorOpen = floorOpen, askCamera = cameraPrompt,
    )
  }

  internal fun applyLoudspeaker() {
    val activeRoom = room
    val handler = activeRoom?.audioSwitchHandler
    val audioManager = app.getSystemService(AudioManager::class.java)
    // Communication mode is used for the earpiece route, for a session with mic rights, or while
    // the floor is open; only a loudspeaker-only listener stays in normal mode.
    val needsVoiceRouting = !loudspeaker || session?.canMic == true || floorOpen
    handler?.audioMode = if (needsVoiceRouting) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
    handler?.preferredDeviceList = if (loudspeaker) listOf(
      AudioDevice.Speakerphone::class.java, AudioDevice.BluetoothHeadset::class.java,
      AudioDevice.WiredHeadset::class.java, AudioDevice.Earpiece::class.java,
    ) else listOf(
      AudioDevice.BluetoothHeadset::class.java, AudioDevice.WiredHeadset::class.java,
      AudioDevice.Earpiece::class.java, AudioDevice.Speakerphone::class.java,
    )
    val devices = handler?.availableAudioDevices.orEmpty()
    // With loudspeaker on, only the speakerphone is chosen. Off tries Bluetooth, then wired, then
    // earpiece. If none is present, the current device is kept.
    val selected = if (loudspeaker) devices.filterIsInstance<AudioDevice.Speakerphone>().firstOrNull()
    else devices.filterIsInstance<AudioDevice.BluetoothHeadset>().firstOrNull()
      ?: devices.filterIsInstance<AudioDevice.WiredHeadset>().firstOrNull()
      ?: devices.filterIsInstance<AudioDevice.Earpiece>().firstOrNull()
    if (handler != null && selected != null && handler.selectedAudioDevice != selected) handler.selectDevice(selected)
    if (audioManager != null) routePlatformSpeaker(audioManager, loudspeaker)
    // Without a room, only the snapshot's loudspeaker flag is updated.
    activeRoom?.let(::publishStage) ?: run { _stage.value = _stage.value.copy(loudspeaker = loudspeaker) }
  }

  /** Applies the same route on the platform AudioManager. */
  private fun routePlatformSpeaker(audioManager: AudioManager, on: Boolean) {
    // Same rule as needsVoiceRouting in applyLoudspeaker, applied to the platform mode.
    audioManager.mode = if (on && session?.canMic != true && !floorOpen) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
    // Android 12+ routes through communication devices; if no built-in speaker is listed, none is
    // set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (on) {
        audioManager.availableCommunicationDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }?.let { speaker ->
          audioManager.setCommunicationDevice(speaker)
        }
      } else audioManager.clearCommunicationDevice()
    }
    @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = on
  }

  private fun restoreAudioRoute() {
    val audioManager = app.getSystemService(AudioManager::class.java) ?: return
    audioManager.mode = AudioManager.MODE_NORMAL
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice()
    @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = false
  }

  internal fun stopCall(next: Phase) {
    // leaving is set first, so disconnecting the room below cannot trigger a reconnect.
    leaving = true
    MeetingWindowGuard.setProtected(false)
    restorePlaybackCapture()
    waitJob?.cancel(); chatJob?.cancel(); roomJob?.cancel()
    room?.disconnect(); room?.release(); room = null
    restoreAudioRoute(); session = null; liveUrl = null; liveToken = null
    // loudspeaker goes back to its default of true for the next call.
    micOn = false; loudspeaker = true; floorOpen = false; cameraOpen = false; cameraPrompt = false; speaking.clear(); cameras.clear(); shownTracks.clear(); reconnects = 0
    // The phase is set last, after every field is reset.
    _chat.value = emptyList(); _questions.value = emptyList(); _stage.value = StageSnapshot(); _phase.value = next
    SeminarService.stop(app)
  }

  private fun blockPlaybackCapture() {
    // Capture policy exists only from Android 10 (Q).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    val audioManager = app.getSystemService(AudioManager::class.java) ?: return
    // Saves only when nothing is saved yet, so a second block keeps the first policy.
    if (savedCapturePolicy == null) savedCapturePolicy = audioManager.allowedCapturePolicy
    if (audioManager.allowedCapturePolicy != AudioAttributes.ALLOW_CAPTURE_BY_NONE)
      audioManager.allowedCapturePolicy = AudioAttributes.ALLOW_CAPTURE_BY_NONE
  }

  private fun restorePlaybackCapture() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    // No-op when nothing was saved; clearing afterwards lets the next block save again.
    val saved = savedCapturePolicy ?: return
    app.getSystemService(AudioManager::class.java)?.allowedCapturePolicy = saved
    savedCapturePolicy = null
  }

  internal fun micPermission(): Boolean =
    ContextCompat.checkSelfPermission(app, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED

  internal fun cameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(app, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED

  /**
   * An empty string stands for a participant without an identity; the callers filter on it.
   */
  private fun Participant.idText(): String = identity?.value ?: ""

  /** Hosts, speakers and listeners granted the floor. */
  private fun Participant.onTheFloor(): Boolean {
    val id = idText()
    return id.startsWith("host:") || id.startsWith("speaker:") || speaking.contains(id)
  }

  private fun localPermissionMic(): Boolean = localPermission(Track.Source.MICROPHONE)

  private fun localPermissionCamera(): Boolean = localPermission(Track.Source.CAMERA)

  /** Whether the server lets the local participant publish from this source. */
  private fun localPermission(source: Track.Source): Boolean {
    val permission = room?.localParticipant?.permissions ?: return false
    if (!permission.canPublish) return false
    val sources = permission.canPublishSources
    // An empty source list means every source is allowed. For example, canPublish with
    // [MICROPHONE] allows the mic but not the camera.
    return sources.isEmpty() || sources.contains(source)
  }

  /** Guest identities listed under [key] in the room metadata; [fallback] if it can't be read. */
  private fun readIds(metadata: String?, key: String, fallback: Set<String>): Set<String> {
    // Blank metadata or a missing key gives an empty set, but unparsable JSON keeps the previous
    // set. {"speaking":["guest:a","host:b"]} gives {guest:a}.
    if (metadata.isNullOrBlank()) return emptySet()
    return try {
      val list = JSONObject(metadata).optJSONArray(key) ?: return emptySet()
      buildSet {
        for (index in 0 until list.length()) {
          val id = list.optString(index)
          if (id.startsWith("guest:")) add(id)
        }
      }
    } catch (_: Exception) {
      fallback
    }
  }

  private fun applyGrants(metadata: String?) {
    // Both sets are read before either is cleared, so each fallback is the old contents.
    val nextSpeak = readIds(metadata, "speaking", speaking.toSet())
    val nextVideo = readIds(metadata, "video", cameras.toSet())
    speaking.clear()
    speaking.addAll(nextSpeak)
    cameras.clear()
    cameras.addAll(nextVideo)
    val live = session
    // Only a listener whose seat lacks mic rights goes through floor handling.
    val listener = live != null && live.seat == Seat.LISTENER && !live.canMic
    // Either a metadata grant or a server publish permission opens the floor.
    val micAllowed = listener && (speaking.contains(live!!.identity) || localPermissionMic())
    // Acts only on a change, so repeated metadata events do not repeat banners.
    if (floorOpen != micAllowed) {
      floorOpen = micAllowed
      if (listener) {
        if (micAllowed) {
          _banner.value = "You can speak. Tap Unmute."
        } else {
          _banner.value = "The host turned your microphone off."
          micOn = false
          val currentRoom = room
          if (currentRoom != null) {
            // The room is captured so a later room is never touched.
            scope.launch { turnMicrophoneOff(currentRoom) }
          }
        }
      }
      // Needed because floorOpen changes the audio mode.
      applyLoudspeaker()
    }
    // Camera grants apply to every listener, even one with canMic.
    val videoListener = live != null && live.seat == Seat.LISTENER
    val videoAllowed = videoListener && (cameras.contains(live!!.identity) || localPermissionCamera())
    if (cameraOpen != videoAllowed) {
      cameraOpen = videoAllowed
      if (videoListener) {
        if (videoAllowed) {
          if (cameraPermission()) {
            enableLocalCamera()
          } else {
            // Without CAMERA permission, the prompt waits for acceptCamera to finish enabling.
            cameraPrompt = true
            _banner.value = "The host turned your camera on. Allow the camera."
          }
        } else {
          cameraPrompt = false
          disableLocalCamera()
          _banner.value = "The host turned your camera off."
        }
      }
    }
  }

  private fun enableLocalCamera() {
    val activeRoom = room ?: return
    // Fully qualified to call the top-level function; the unqualified name would resolve to this
    // member.
    scope.launch { com.melteto.ilmconnect.enableLocalCamera(activeRoom) }
  }

  private fun disableLocalCamera() {
    val activeRoom = room ?: return
    scope.launch { com.melteto.ilmconnect.disableLocalCamera(activeRoom) }
  }

  private fun cameraTrack(activeRoom: Room, identity: String): VideoTrack? {
    // Checks the local participant first, then remote ones. Returns null when there is no camera
    // publication or its track is not video.
    val person: Participant? = if (activeRoom.localParticipant.identity?.value == identity) {
      activeRoom.localParticipant
    } else {
      activeRoom.remoteParticipants.values.firstOrNull { it.identity?.value == identity }
    }
    return person?.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
  }

  // MARK: floor

  /** Let a listener speak or take them off the floor, by roster identity. */
  suspend fun setFloor(identity: String, speak: Boolean) {
    val live = session ?: throw ApiException("Join the seminar again.")
    // Hosts and speakers may call this.
    if (live.seat == Seat.LISTENER) throw ApiException("Only the host can let a listener speak.")
    withContext(Dispatchers.IO) { api.setFloor(live, identity, speak) }
    // Changed only after the server call succeeds; later metadata overwrites it through
    // applyGrants.
    if (speak) speaking.add(identity) else speaking.remove(identity)
    room?.let(::publishStage)
  }

  suspend fun setVideo(identity: String, video: Boolean) {
    val live = session ?: throw ApiException("Join the seminar again.")
    if (live.seat == Seat.LISTENER) throw ApiException("Only the host can change a listener's camera.")
    withContext(Dispatchers.IO) { api.setVideo(live, identity, video) }
    if (video) cameras.add(identity) else cameras.remove(identity)
    room?.let(::publishStage)
  }

  fun acceptCamera(granted: Boolean) {
    cameraPrompt = false
    // A grant while cameraOpen is false only clears the prompt.
    if (granted && cameraOpen) enableLocalCamera() else if (!granted) _banner.value = "Camera permission is needed to show your video."
    room?.let(::publishStage)
  }

  fun prepareRenderer(view: TextureViewRenderer) {
    // Does nothing without a room.
    room?.initVideoRenderer(view)
  }

  fun showCamera(view: TextureViewRenderer, identity: String) {
    val activeRoom = room ?: return
    val track = cameraTrack(activeRoom, identity)
    val current = shownTracks[view]
    // Showing the same track again is skipped, so a renderer is never added twice.
    if (current === track) return
    current?.removeRenderer(view)
    if (track == null) shownTracks.remove(view) else { track.addRenderer(view); shownTracks[view] = track }
  }

  fun hideCamera(view: TextureViewRenderer) {
    shownTracks.remove(view)?.removeRenderer(view)
  }

  fun setMic(enabled: Boolean) {
    val activeRoom = room ?: return
    scope.launch { setMicrophone(enabled, activeRoom) }
  }

  /**
   * Returns null on success or for blank input, otherwise a message for the UI.
   */
  suspend fun sendChat(text: String): String? {
    val live = session ?: return "Join the seminar again."
    val body = text.trim()
    if (body.isEmpty()) return null
    val sent = try {
      withContext(Dispatchers.IO) { api.postChat(live, body) }
    } catch (error: Exception) {
      return error.message ?: "The message was not sent."
    }
    // The sent line shows at once, then the refresh replaces the list with the server's copy.
    sent?.let(::addChat)
    refreshRoomLists(live)
    return null
  }

  suspend fun sendQuestion(text: String): String? {
    val live = session ?: return "Join the seminar again."
    val body = text.trim()
    if (body.isEmpty()) return null
    val asked = try {
      withContext(Dispatchers.IO) { api.postQuestion(live, body) }
    } catch (error: Exception) {
      return error.message ?: "The question was not sent."
    }
    // addQuestion's visibility rule applies to your own question too.
    asked?.let(::addQuestion)
    refreshRoomLists(live)
    return null
  }

  /** Hide or delete a question (host). */
  fun moderate(questionId: String, status: String) {
    val id = session?.meetingId ?: return
    scope.launch { com.melteto.ilmconnect.moderate(id, questionId, status) }
  }

  fun leave() {
    // The session is read before the launch, so leaveSeminar may receive null.
    val live = session
    scope.launch { leaveSeminar(live) }
  }

  fun endForEveryone() {
    val id = session?.meetingId ?: return
    scope.launch { com.melteto.ilmconnect.endForEveryone(id) }
  }

  fun clearBanner() { _banner.value = null }

  /**
   * Only a Notice goes back to Idle; other phases keep running.
   */
  fun acknowledge() { _banner.value = null; if (_phase.value is Phase.Notice) _phase.value = Phase.Idle }

  /** Mutes room playback for non-hosts while another app captures the audio. */
  fun onPlaybackCapture(captured: Boolean) {
    // Stored even without a room, so the next connect applies it.
    playbackCaptured = captured
    val activeRoom = room ?: return
    // Hosts, and non-hosts outside InRoom, are never muted here.
    if (session?.seat == Seat.HOST || _phase.value !is Phase.InRoom) return
    try { activeRoom.setSpeakerMute(captured) } catch (_: Exception) {}
  }

  /** The user swiped the app away while in a seminar. */
  fun onSwipedAway() {
    val live = session ?: return
    scope.launch { swipeAway(live) }
  }
}
