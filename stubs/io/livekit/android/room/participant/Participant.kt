// Stand-in for the LiveKit Android SDK (see io/livekit/android/LiveKit.kt): participants and
// what they may publish.
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack

open class Participant(val identity: Identity?, val name: String?) {
    @JvmInline
    value class Identity(val value: String)

    internal var microphone = false
    internal var camera: VideoTrack? = null
    var permissions: ParticipantPermission? = null
        internal set

    fun isMicrophoneEnabled() = microphone
    fun isCameraEnabled() = camera != null

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        if (source == Track.Source.CAMERA) camera?.let { TrackPublication(it) } else null
}

class RemoteParticipant(identity: Identity?, name: String?) : Participant(identity, name)

/**
 * The local seat. [mayPublish] tells, for a source, whether a grant in the room's metadata
 * opened it; a seat whose token lets it publish needs none.
 */
class LocalParticipant internal constructor(
    identity: Identity?,
    name: String?,
    private val mayPublish: (Track.Source) -> Boolean,
) : Participant(identity, name) {
    private fun allowed(source: Track.Source) = permissions?.canPublish == true || mayPublish(source)

    /** Switches the microphone; false when the seat may not publish it. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (enabled && !allowed(Track.Source.MICROPHONE)) return false
        microphone = enabled
        return true
    }

    /** Switches the camera; false when the seat may not publish it. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        if (enabled && !allowed(Track.Source.CAMERA)) return false
        camera = if (enabled) camera ?: VideoTrack() else null
        return true
    }
}

data class ParticipantPermission(val canPublish: Boolean, val canPublishSources: List<Track.Source> = emptyList())

data class AudioTrackPublishDefaults(val audioBitrate: Int? = null, val dtx: Boolean = true, val red: Boolean = true)

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }
