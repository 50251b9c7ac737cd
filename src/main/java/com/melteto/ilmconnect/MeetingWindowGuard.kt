package com.melteto.ilmconnect

import android.app.Activity
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.WindowManager
import io.livekit.android.AudioType
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Keeps the meeting window out of screenshots and screen recordings.
 *
 * [android.view.WindowManager.LayoutParams.FLAG_SECURE] turns a capture of the
 * window into a black frame. From Android 15 on, [RoomController] is also told
 * whenever the window is being recorded, and again when the recording stops.
 */
object MeetingWindowGuard {

    /** State reported by the screen-recording callback while the window is being recorded. */
    private const val SCREEN_RECORDING_VISIBLE = 1

    private var isProtected = false

    /** The activity that holds the live window. */
    private var activityRef: WeakReference<Activity>? = null

    /** The activity the capture signal was added against. */
    private var watchActivity: WeakReference<Activity>? = null

    /**
     * The exact instance that was registered; removal needs the same object.
     */
    private var callback: Consumer<Int?>? = null

    /** Remembers the activity and applies the current setting to it. */
    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
        applyWindow(activity, isProtected)
        if (isProtected) startWatching(activity)
    }

    /** Forgets the activity, but only if it is still the one being left. */
    fun detach(activity: Activity) {
        stopWatching(activity, clearMute = false)
        if (activityRef?.get() === activity) activityRef = null
    }

    /** Switches the protection for the meeting that is now on screen. */
    fun setProtected(enabled: Boolean) {
        val changed = isProtected != enabled
        isProtected = enabled
        // With no activity the setting is only stored; attach applies it later.
        val activity = activityRef?.get() ?: return

        applyWindow(activity, enabled)

        // The flag is reapplied on every call, but the callback only moves when the setting flips.
        if (!changed) return
        if (enabled) startWatching(activity) else stopWatching(activity, clearMute = true)
    }

    /**
     * The audio type for the voices the caller hears: voice communication that
     * other apps are not allowed to capture.
     */
    fun playbackAudioType(): AudioType {
        // The capture policy setter needs Android 10; older versions get the plain call type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return AudioType.CallAudioType()

        return AudioType.CustomAudioType(
            AudioManager.MODE_IN_COMMUNICATION,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE)
                .build(),
            AudioManager.STREAM_VOICE_CALL,
        )
    }

    /** FLAG_SECURE keeps the window's content out of screenshots and recordings. */
    private fun applyWindow(activity: Activity, enabled: Boolean) {
        if (enabled) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun startWatching(activity: Activity) {
        // Below this the room cannot observe a capture at all; FLAG_SECURE on
        // the window is the whole protection there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        if (callback != null && watchActivity?.get() === activity) return

        // Another activity still holds the callback; move it over to this one.
        if (callback != null) stopWatching(watchActivity?.get() ?: activity, clearMute = false)

        val windowManager = activity.getSystemService(WindowManager::class.java) ?: return

        // A null state counts as not captured.
        val listener = Consumer<Int?> { state ->
            RoomController.onPlaybackCapture(
                captured = state == SCREEN_RECORDING_VISIBLE,
            )
        }

        // Called reflectively; the API only exists from Android 15 on.
        runCatching {
            val method = WindowManager::class.java.getMethod(
                "addScreenRecordingCallback",
                Executor::class.java,
                Consumer::class.java,
            )
            // A result that is not a number skips the initial report.
            val initial = method.invoke(windowManager, activity.mainExecutor, listener) as? Number

            // Stored only after registration succeeds, so a failed attempt leaves nothing to
            // remove and a later call tries again.
            callback = listener
            watchActivity = WeakReference(activity)

            // The call returns the current state straight away.
            if (initial != null) {
                RoomController.onPlaybackCapture(
                    captured = initial.toInt() == SCREEN_RECORDING_VISIBLE,
                )
            }
        }.onFailure {
            Log.w(TAG, "Screen-recording callback is not available", it)
        }
    }

    private fun stopWatching(activity: Activity, clearMute: Boolean) {
        val listener = callback ?: return
        val owner = watchActivity?.get()
        // A live activity other than this one owns the callback, so it stays registered.
        if (owner != null && owner !== activity) return

        // Cleared before removal, so a failed removal leaves no stale owner behind.
        callback = null
        watchActivity = null

        runCatching {
            val windowManager = activity.getSystemService(WindowManager::class.java)
            val method = WindowManager::class.java.getMethod(
                "removeScreenRecordingCallback",
                Consumer::class.java,
            )
            if (windowManager != null) method.invoke(windowManager, listener)
        }.onFailure {
            Log.w(TAG, "Could not remove the screen-recording callback", it)
        }

        // Only switching protection off tells the room that capture has ended; detaching leaves
        // the last report standing.
        if (clearMute) RoomController.onPlaybackCapture(captured = false)
    }

    private const val TAG = "IlmConnect"
}
