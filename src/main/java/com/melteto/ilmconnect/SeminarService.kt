/*
 * Runs a seminar as a foreground service. start() packs the title, text and microphone and camera
 * flags into an Intent and asks the system to start the service in the foreground. onStartCommand
 * reads those extras back and builds a low-importance ongoing notification whose tap opens
 * MainActivity. The flags choose which foreground service types are declared besides media
 * playback. stop() ends the service, and swiping the task away hands off to RoomController. The
 * extra keys and channel id in the companion are shared by start() and onStartCommand, so both
 * sides must change together.
 */
package com.melteto.ilmconnect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Keeps a seminar going while the phone is locked: an ongoing notification with the seminar's
 * title, using the microphone and camera only while the seat has them on.
 */
class SeminarService : Service() {

    /**
     * The service is only started, never bound: returning null refuses any bind request.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing title falls back to the app name, and a missing text becomes
        // an empty string.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: getString(R.string.app_name)
        val text = intent?.getStringExtra(EXTRA_TEXT).orEmpty()
        // Creating a channel whose id already exists is allowed, so this runs on every start
        // command; the channel must exist before the notification below is posted to it.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.seminar_channel), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.seminar_channel_desc) }
        )
        // Request code 0 with an immutable flag: tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // Media playback is always declared, and each flag ORs in its type; for example, mic true
        // and camera false give MEDIA_PLAYBACK or MICROPHONE.
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        if (intent?.getBooleanExtra(EXTRA_MIC, false) == true) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (intent?.getBooleanExtra(EXTRA_CAMERA, false) == true) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        // The startForeground overload that takes types exists only from API 29 (Q), so older
        // versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification, types)
        else startForeground(NOTIFICATION, notification)
        // If the system kills the service, it is not recreated; start() has to be called again.
        return START_NOT_STICKY
    }

    /** The app was swiped away from the recent apps while in a seminar: leave it. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        RoomController.onSwipedAway()
        super.onTaskRemoved(rootIntent)
    }

    companion object {
        private const val CHANNEL = "seminar"
        /**
         * Every start uses the same id, so a later start command replaces the notification instead
         * of adding a second one.
         */
        private const val NOTIFICATION = 7
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_MIC = "mic"
        private const val EXTRA_CAMERA = "camera"

        /**
         * canCamera defaults to false, so callers that omit it get no camera type.
         */
        fun start(context: Context, title: String, text: String, canMic: Boolean, canCamera: Boolean = false) {
            val intent = Intent(context, SeminarService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_MIC, canMic)
                .putExtra(EXTRA_CAMERA, canCamera)
            // ContextCompat chooses startForegroundService or startService by API level;
            // onStartCommand then calls startForeground as the system requires.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SeminarService::class.java))
        }
    }
}
