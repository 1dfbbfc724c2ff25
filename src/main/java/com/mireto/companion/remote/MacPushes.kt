package com.mireto.companion.remote

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * The notifications of the Mac's pushes: their channel, whether the app is in front (a push for
 * what is on screen is not shown), and the retraction of a phone chat's notification.
 */
object MacPushes {
    /** The notification channel pushes post to. */
    const val CHANNEL = "mac"

    /** The id a phone chat's notification is posted under, tagged with the chat id. */
    const val PHONE_CHAT_ID = 2

    /** The app is visible (started). */
    @Volatile var inForeground = false
        private set

    /** The app is interactive (resumed). */
    @Volatile var interactive = false
        private set

    @Volatile private var lookup: (String) -> String = { it }

    fun setForeground(visible: Boolean) { inForeground = visible }

    fun setActive(active: Boolean) { interactive = active }

    /** The translation used for the channel's name. */
    fun setLookup(lookup: (String) -> String) { this.lookup = lookup }

    /** Creates the channel, or renames it to the current language. */
    fun channel(context: Context) {
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL, lookup("Mac activity"), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    /** Retracts the notification of phone chat [chatId], now that it is open. */
    fun clearPhoneChat(context: Context, chatId: String) {
        NotificationManagerCompat.from(context).cancel(chatId, PHONE_CHAT_ID)
    }
}
