// Stand-in for the LiveKit Android SDK (see io/livekit/android/LiveKit.kt): tracks carry no media;
// a video track only keeps the views it is shown in.
package io.livekit.android.room.track

import io.livekit.android.renderer.TextureViewRenderer

open class Track {
    enum class Source { UNKNOWN, CAMERA, MICROPHONE, SCREEN_SHARE }
}

class VideoTrack : Track() {
    val renderers = mutableListOf<TextureViewRenderer>()
    fun addRenderer(view: TextureViewRenderer) { renderers += view }
    fun removeRenderer(view: TextureViewRenderer) { renderers -= view }
}

class TrackPublication(val track: Track?)

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)
