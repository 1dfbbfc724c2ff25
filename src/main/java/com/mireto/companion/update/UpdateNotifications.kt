/*
 * Posts and clears two update notifications, each opening MainActivity when tapped. One is an
 * ongoing, silent download-progress notification and the other a high-importance notice shown
 * after install. All text passes through the replaceable lookup function, with %@ swapped for the
 * version name. Both posting methods do nothing on Android 13+ without POST_NOTIFICATIONS, create
 * their channel before notifying, and ignore notify failures. Progress posts are throttled through
 * lastProgressMs, which downloadDone resets so that the next download's first update shows at
 * once.
 */
package com.mireto.companion.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.mireto.companion.MainActivity
import com.mireto.companion.R

object UpdateNotifications {
    private const val PROGRESS_CHANNEL = "app_updates"
    /**
     * The two IDs let progress and updated notifications coexist and be cancelled separately. They
     * also serve as PendingIntent request codes, so the two content intents stay distinct.
     */
    private const val PROGRESS_ID = 1001
    private const val UPDATED_CHANNEL = "app_updated"
    private const val UPDATED_ID = 1002

    /** Localized string lookup for notification text; identity until set. */
    @Volatile
    var lookup: (String) -> String = { it }

    /** Time of the last progress update, used to debounce progress notifications. */
    @Volatile
    private var lastProgressMs = 0L

    /** Shows download progress, at most every 500 ms unless the download is complete. */
    fun downloading(context: Context, versionName: String, downloaded: Long, total: Long) {
        // Without the runtime permission nothing is posted and lastProgressMs is left unchanged.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val now = System.currentTimeMillis()
        // Intermediate updates within 500 ms of the last post are dropped, but a finished download
        // (downloaded >= total) always posts. For example, last post at 1000, now 1300, 40 of 100
        // bytes: skipped.
        if (downloaded < total && now - lastProgressMs < 500) return
        lastProgressMs = now

        channel(context, PROGRESS_CHANNEL, lookup("Updates"), NotificationManager.IMPORTANCE_LOW)
        // For example, 250 of 1000 bytes gives 25. A total of zero or less gives 0 and makes the
        // bar indeterminate through setProgress's third argument.
        val percent = if (total > 0) (100 * downloaded / total).toInt().coerceIn(0, 100) else 0
        val notification = NotificationCompat.Builder(context, PROGRESS_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(lookup("Downloading Mireto %@").replace("%@", versionName))
            .setContentText("$percent%")
            .setProgress(100, percent, total <= 0)
            .setContentIntent(open(context, PROGRESS_ID))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
        // An exception from notify is dropped, but lastProgressMs has already been advanced.
        runCatching { NotificationManagerCompat.from(context).notify(PROGRESS_ID, notification) }
    }

    fun downloadDone(context: Context) {
        // Clearing the timestamp means the next download's first progress update is not throttled.
        lastProgressMs = 0
        NotificationManagerCompat.from(context).cancel(PROGRESS_ID)
    }

    /** Shown after the update to [versionName] has been installed successfully. */
    fun updated(context: Context, versionName: String) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // This runs on every post. Creating a channel with an existing ID does not duplicate it.
        channel(context, UPDATED_CHANNEL, lookup("Mireto updated"), NotificationManager.IMPORTANCE_HIGH)
        val notification = NotificationCompat.Builder(context, UPDATED_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(lookup("Mireto updated to %@").replace("%@", versionName))
            .setContentText(lookup("Tap to open the new version."))
            .setContentIntent(open(context, UPDATED_ID))
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(UPDATED_ID, notification) }
    }

    /** Idempotent — safe to call every launch once the app opens. */
    fun cancelUpdated(context: Context) {
        NotificationManagerCompat.from(context).cancel(UPDATED_ID)
    }

    private fun channel(context: Context, id: String, name: String, importance: Int) {
        // Both an exception and a null NotificationManager leave the channel uncreated without
        // error.
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }

    private fun open(context: Context, requestCode: Int): PendingIntent {
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking another
        // copy.
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. FLAG_UPDATE_CURRENT
        // refreshes a matching existing PendingIntent rather than creating a new one.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
