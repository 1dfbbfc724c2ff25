package com.mireto.companion.voice.live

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
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.mireto.companion.R

/**
 * The live call's foreground service: it keeps the microphone (and, while the screen is shared,
 * the media projection) allowed while the app is in the background, and shows the ongoing call
 * notification. The app hands it each call [State] through [update].
 */
class LiveCallService : Service() {
    /** What the notification shows; [phase] idle stops the service. */
    data class State(
        val phase: LiveVoiceSession.Phase,
        val startedAt: Long? = null,
        val muted: Boolean = false,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!promote()) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (running === this) running = null
        projecting = false
        super.onDestroy()
    }

    /** Goes (or stays) foreground with the current types; false when there is no call. */
    private fun promote(): Boolean {
        val state = state?.takeIf { it.phase != LiveVoiceSession.Phase.idle } ?: return false
        val types = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                (if (projecting) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
        } else 0
        return runCatching { ServiceCompat.startForeground(this, ID, notification(this, state), types) }.isSuccess
    }

    companion object {
        private const val CHANNEL = "live_call"
        private const val ID = 1101

        /** Localized string lookup for notification text; identity until set. */
        @Volatile
        private var lookup: (String) -> String = { it }

        @Volatile
        private var state: State? = null

        @Volatile
        private var running: LiveCallService? = null

        @Volatile
        private var projecting = false

        fun setLookup(lookup: (String) -> String) {
            this.lookup = lookup
        }

        /** Starts the service for a call, refreshes its notification, or stops it once idle. */
        fun update(context: Context, state: State) {
            this.state = state
            val app = context.applicationContext
            if (state.phase == LiveVoiceSession.Phase.idle) {
                projecting = false
                running?.let { ServiceCompat.stopForeground(it, ServiceCompat.STOP_FOREGROUND_REMOVE) }
                app.stopService(Intent(app, LiveCallService::class.java))
                return
            }
            runCatching { ContextCompat.startForegroundService(app, Intent(app, LiveCallService::class.java)) }
        }

        /** Posts the notification again, e.g. once the notification permission was granted. */
        fun refresh(context: Context) {
            state?.let { update(context, it) }
        }

        /**
         * Screen capture needs the running call service to carry the media projection type.
         * [on] true adds it and returns whether that worked (false without a call); false drops it.
         */
        fun projecting(on: Boolean): Boolean {
            val service = running
            if (on && service == null) return false
            projecting = on
            if (service == null) return true
            if (service.promote()) return true
            projecting = false
            return false
        }

        private fun notification(context: Context, state: State): Notification {
            channel(context)
            val open = PendingIntent.getActivity(
                context, ID,
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val text = when {
                state.phase == LiveVoiceSession.Phase.connecting -> lookup("Connecting…")
                state.muted -> lookup("Muted")
                else -> lookup("Voice chat")
            }
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(lookup("Live Talk"))
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .apply { state.startedAt?.let { setWhen(it).setUsesChronometer(true).setShowWhen(true) } }
                .build()
        }

        // A foreground service needs its channel to exist, with or without the permission to show it.
        private fun channel(context: Context) {
            runCatching {
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL, lookup("Voice chat"), NotificationManager.IMPORTANCE_LOW),
                )
            }
        }
    }
}
