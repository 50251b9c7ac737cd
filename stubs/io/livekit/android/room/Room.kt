// Stand-in for the LiveKit Android SDK (see io/livekit/android/LiveKit.kt): a room with no media.
// connect() reads the seat from the token the seminar API replacement issued, or fails once when a
// test sets refuseNextConnect; the deliver* methods push what the LiveKit server would send:
// metadata, data, disconnects, connection quality, and other people joining, switching their
// microphone or camera, leaving and speaking.
package io.livekit.android.room

import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

class Room internal constructor(val options: RoomOptions, val overrides: LiveKitOverrides) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable(flow)

    var state = State.DISCONNECTED
        private set
    var metadata: String? = null
        private set
    var localParticipant = LocalParticipant(null, null) { false }
        private set
    var remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
        private set
    var activeSpeakers: List<Participant> = emptyList()
        private set
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()
    var speakerMuted = false
        private set
    var released = false
        private set

    /** Joins with a token of the form header.payload.signature, payload being base64 JSON. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        refuseNextConnect?.let { refuseNextConnect = null; throw IOException(it) }
        require(url.isNotBlank()) { "No LiveKit url." }
        require(token.isNotBlank()) { "No LiveKit token." }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1]), Charsets.UTF_8))
        val identity = claims.optString("identity")
        localParticipant = LocalParticipant(Participant.Identity(identity), claims.optString("name")) { source ->
            granted(if (source == Track.Source.CAMERA) "video" else "speaking", identity)
        }.apply { permissions = ParticipantPermission(claims.optBoolean("canPublish")) }
        metadata = claims.optString("metadata").ifBlank { null }
        state = State.CONNECTED
        flow.tryEmit(RoomEvent.Connected)
    }

    companion object {
        /** Set by a test: the next connect() fails with this message, as when the LiveKit server can't be reached. */
        var refuseNextConnect: String? = null
    }

    private fun granted(key: String, identity: String): Boolean {
        val list = runCatching { JSONObject(metadata ?: return false).optJSONArray(key) }.getOrNull() ?: return false
        return (0 until list.length()).any { list.optString(it) == identity }
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        flow.tryEmit(RoomEvent.Disconnected(DisconnectReason.CLIENT_INITIATED))
    }

    fun release() {
        state = State.DISCONNECTED
        released = true
    }

    fun setSpeakerMute(muted: Boolean) {
        speakerMuted = muted
    }

    fun initVideoRenderer(view: TextureViewRenderer) {
        view.initialized = true
    }

    /** The server changed the room's metadata (floor and video grants). */
    fun deliverMetadata(next: String?) {
        metadata = next
        flow.tryEmit(RoomEvent.RoomMetadataChanged(next))
    }

    /** A data message from the server. */
    fun deliverData(json: String, topic: String? = "seminar") {
        flow.tryEmit(RoomEvent.DataReceived(json.toByteArray(Charsets.UTF_8), topic))
    }

    /** The server dropped or closed the connection. */
    fun deliverDisconnect(reason: DisconnectReason) {
        state = State.DISCONNECTED
        flow.tryEmit(RoomEvent.Disconnected(reason))
    }

    /** The server measured the local seat's connection. */
    fun deliverQuality(quality: ConnectionQuality) {
        flow.tryEmit(RoomEvent.ConnectionQualityChanged(localParticipant, quality))
    }

    /** Another person joined the room. */
    fun deliverJoined(identity: String, name: String) {
        val person = RemoteParticipant(Participant.Identity(identity), name)
        remoteParticipants = remoteParticipants + (person.identity!! to person)
        flow.tryEmit(RoomEvent.ParticipantConnected(person))
    }

    /** Another person's microphone and camera are now as given; a camera on publishes a track. */
    fun deliverMedia(identity: String, microphone: Boolean, camera: Boolean) {
        val person = remoteParticipants.getValue(Participant.Identity(identity))
        person.microphone = microphone
        person.camera = if (camera) person.camera ?: VideoTrack() else null
        flow.tryEmit(if (microphone || camera) RoomEvent.TrackPublished else RoomEvent.TrackUnpublished)
    }

    /** Another person left the room. */
    fun deliverLeft(identity: String) {
        val person = remoteParticipants.getValue(Participant.Identity(identity))
        remoteParticipants = remoteParticipants - person.identity!!
        activeSpeakers = activeSpeakers - person
        flow.tryEmit(RoomEvent.ParticipantDisconnected(person))
    }

    /** The people now heard, loudest first, by identity (the local seat's included). */
    fun deliverActiveSpeakers(vararg identities: String) {
        activeSpeakers = identities.map { id ->
            if (localParticipant.identity?.value == id) localParticipant else remoteParticipants.getValue(Participant.Identity(id))
        }
        flow.tryEmit(RoomEvent.ActiveSpeakersChanged(activeSpeakers))
    }
}
