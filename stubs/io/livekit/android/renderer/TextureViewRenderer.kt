// Stand-in for the LiveKit Android SDK (see io/livekit/android/LiveKit.kt): a video view that
// shows nothing, as no media flows here.
package io.livekit.android.renderer

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class TextureViewRenderer(context: Context, attrs: AttributeSet? = null) : TextureView(context, attrs) {
    /** Set by Room.initVideoRenderer. */
    var initialized = false
        internal set
}
