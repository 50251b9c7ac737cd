// Stand-in for the LiveKit Android SDK (see io/livekit/android/LiveKit.kt): audioswitch's
// devices, whose constructors are internal to Kotlin code outside audioswitch.
package io.livekit.android.audio;

import com.twilio.audioswitch.AudioDevice;
import java.util.Arrays;
import java.util.List;

final class Devices {
    private Devices() {}

    static List<AudioDevice> speakerAndEarpiece() {
        return Arrays.asList(new AudioDevice.Speakerphone(), new AudioDevice.Earpiece());
    }
}
