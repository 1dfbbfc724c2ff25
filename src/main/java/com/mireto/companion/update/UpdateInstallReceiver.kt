/*
 * Handles PackageInstaller session status broadcasts. On success it posts the updated notification
 * with the version extra. Any other status gathers the message, APK path, user-action flag and
 * confirmation intent and passes them to AppUpdater's shared instance.
 */
package com.mireto.companion.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.core.content.IntentCompat
import java.io.File

/** Receives PackageInstaller session statuses. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra counts as STATUS_FAILURE, so it goes to AppUpdater and never to
        // the success notification.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateNotifications.updated(context, intent.getStringExtra(EXTRA_VERSION).orEmpty())
            return
        }
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        val apkPath = intent.getStringExtra(EXTRA_APK).orEmpty()
        val required = intent.getBooleanExtra(EXTRA_REQUIRED_USER_ACTION, false)
        val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
        AppUpdater.shared(context).onInstallStatus(status, message, File(apkPath), required, confirm)
    }

    companion object {
        /**
         * Extra keys the status intent must carry for this receiver to read them.
         */
        const val EXTRA_APK = "com.mireto.companion.update.APK"
        const val EXTRA_REQUIRED_USER_ACTION = "com.mireto.companion.update.REQUIRED_USER_ACTION"
        const val EXTRA_VERSION = "com.mireto.companion.update.VERSION"
    }
}
