// Stand-in for the LiveKit Android SDK (see io/livekit/android/LiveKit.kt): audio routing between
// a speakerphone and an earpiece, kept as state.
package io.livekit.android.audio

import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice

class AudioSwitchHandler {
    var preferredDeviceList: List<Class<out AudioDevice>> = emptyList()
    var audioMode = AudioManager.MODE_IN_COMMUNICATION
    val availableAudioDevices: List<AudioDevice> = Devices.speakerAndEarpiece()
    var selectedAudioDevice: AudioDevice? = null
        private set

    fun selectDevice(device: AudioDevice?) {
        selectedAudioDevice = device
    }
}
