// Stand-in for the LiveKit Android SDK, whose WebRTC natives cannot run here: a plain Room with
// no media, read from the tokens the seminar API replacement (stubs/seminars) issues.
package io.livekit.android

import android.content.Context
import android.media.AudioAttributes
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(options, overrides)
}

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

data class ConnectOptions(val audio: Boolean = false, val video: Boolean = false)

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(val audioOutputType: AudioType? = null)

/** How the room's sound is played. */
sealed class AudioType {
    class CallAudioType : AudioType()
    class CustomAudioType(val audioMode: Int, val audioAttributes: AudioAttributes, val audioStreamType: Int) : AudioType()
}
