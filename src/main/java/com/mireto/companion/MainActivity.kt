/*
 * Hosts the app's Compose screen and routes incoming intents and lifecycle changes into one
 * AppModel. onCreate gets the model through a custom factory, handles the launching intent, and
 * then sets content whose composition locals are read from the model. Later intents arrive through
 * onNewIntent, which stores each one and handles it the same way. Start and stop switch the
 * foreground state of MacPushes and AvatarLibrary, while resume and pause switch MacPushes
 * activity and tell the sign-in flow.
 */
package com.mireto.companion

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.content.IntentCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.remote.MacPushes
import com.mireto.companion.theme.MiretoTheme
import com.mireto.companion.theme.LocalHapticsEnabled
import com.mireto.companion.ui.CompanionApp
import com.mireto.companion.ui.LocalFixtureEnglish
import com.mireto.companion.ui.LocalInterfaceLanguage
import com.mireto.companion.update.UpdateNotifications

class MainActivity : FragmentActivity() {

    private lateinit var model: AppModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()

        // ViewModelProvider keeps the AppModel for this activity across configuration changes, so
        // the factory runs only when no AppModel is stored yet.
        model = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                private val demo: String? = null
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(clazz: Class<T>): T =
                    AppModel(application, demo) as T
            },
        )[AppModel::class.java]

        // Must come after the model assignment, because handle calls into model.
        handle(intent)
        setContent {
            CompositionLocalProvider(
                LocalHapticsEnabled provides model.haptics,
                LocalFixtureEnglish provides (model.demo != null),
                LocalInterfaceLanguage provides model.interfaceLanguage,
            ) {
                MiretoTheme(model.appearance) {
                    CompanionApp(model)
                }
            }
        }
    }

    // A sign-in redirect, a share, or an opened push arriving while running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        MacPushes.setForeground(true)
        // These model calls run only once onCreate has assigned the model.
        if (this::model.isInitialized) {
            model.refreshSync()
            model.enteredForeground()
            model.refreshPushToken()
        }
        AvatarLibrary.shared(this).foreground(true)
        // The app is open — any update notification from the background is retracted.
        UpdateNotifications.cancelUpdated(this)
    }

    override fun onResume() {
        super.onResume()
        MacPushes.setActive(true)
        if (this::model.isInitialized) {
            // resumed and left bracket each foreground stretch, so the sign-in flow learns when
            // the user returns from the browser or leaves again.
            model.signInFlow.resumed()
        }
    }

    override fun onPause() {
        MacPushes.setActive(false)
        if (this::model.isInitialized) {
            model.signInFlow.left()
        }
        super.onPause()
    }

    override fun onStop() {
        MacPushes.setForeground(false)
        AvatarLibrary.shared(this).foreground(false)
        super.onStop()
    }

    private fun handle(intent: Intent) {
        // Handle the sign-in redirect (mireto://login), a share, an opened push and a requested
        // phone chat, then consume them (setIntent keeps the same Intent, so an unconsumed
        // data/extra would fire again).
        intent.data?.let { data ->
            if (data.scheme == "mireto" && data.host == "login") model.completeSignIn(data)
        }
        // For a share, the text becomes the draft, and a stream URI is attached to the Mac side
        // when model.homeOnMac is true. The analytics kind is "attachment" whenever a stream is
        // present, even if text came with it.
        if (intent.action == Intent.ACTION_SEND) {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.let { model.setDraft(it) }
            val stream = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            stream?.let { model.attach(it, toMac = model.homeOnMac) }
            model.analytics.track("share_received",
                mapOf("kind" to if (stream != null) "attachment" else "text"))
        }
        // Only the session id is required. The pairing extra may be absent and is then passed as
        // null.
        intent.getStringExtra("com.mireto.companion.push.SESSION")?.let { id ->
            model.openPushed(intent.getStringExtra("com.mireto.companion.push.PAIRING"), id)
        }
        intent.getStringExtra("com.mireto.companion.push.PHONE_CHAT")?.let { id -> model.openRequestedPhoneChat(id) }
        // Clearing the data, the action and all five extras makes a second handle of the same
        // Intent do nothing.
        intent.data = null
        intent.action = null
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
        intent.removeExtra("com.mireto.companion.push.SESSION")
        intent.removeExtra("com.mireto.companion.push.PAIRING")
        intent.removeExtra("com.mireto.companion.push.PHONE_CHAT")
    }
}
