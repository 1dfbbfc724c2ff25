package com.mireto.companion.ui

import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.mireto.companion.AppModel
import com.mireto.companion.R
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Asks the device owner to confirm with biometrics or the device lock credential
 * (PIN / pattern / password). Returns true at once when no authenticator is
 * available, and false when the prompt can't be shown or ends in an error.
 */
internal suspend fun FragmentActivity.confirmOwner(reason: String): Boolean {
    // API 30+ combines strong biometrics with the device credential;
    // below that, weak biometrics are allowed alongside the device credential.
    val authenticators = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
    val manager = BiometricManager.from(this)
    // When no biometric or device credential is available, the owner counts as confirmed, so
    // callers go ahead without a prompt.
    if (manager.canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        return true
    }
    // `BiometricPrompt.authenticate` throws once the FragmentManager has saved its state;
    // report that as not confirmed instead of crashing.
    if (supportFragmentManager.isStateSaved) return false
    return suspendCancellableCoroutine { continuation ->
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Either callback may fire after the coroutine was cancelled, so both resume only
                // while it is still active.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (continuation.isActive) continuation.resume(true)
                }

                // Any error, including the user dismissing the prompt or a lockout, reports not
                // confirmed.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (continuation.isActive) continuation.resume(false)
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.app_name))
            .setDescription(reason)
            .setAllowedAuthenticators(authenticators)
            .setConfirmationRequired(false)
            .build()
        // Shown before the cancellation handler is registered, so a coroutine that is already
        // cancelled dismisses the prompt at once.
        prompt.authenticate(info)
        // Dismiss the prompt when the waiting coroutine is cancelled.
        continuation.invokeOnCancellation {
            // The cancellation handler may run on any thread, so the dismissal is posted to the UI
            // thread.
            runOnUiThread { prompt.cancelAuthentication() }
        }
    }
}

/**
 * Installs [AppModel]'s owner-confirmation check while this composable is in the
 * composition; on dispose the check is reset to one that always answers false.
 */
@Composable
internal fun OwnerCheckHook(app: AppModel) {
    val activity = LocalActivity.current as? FragmentActivity
    val lookup = rememberLookup()
    // Keyed on activity and lookup so a new activity or lookup installs a fresh check.
    DisposableEffect(activity, lookup) {
        // Without a FragmentActivity the check answers false; lookup turns the key into the
        // prompt's description.
        app.ownerCheck = { key -> activity?.let { it.confirmOwner(lookup(key)) } ?: false }
        onDispose { app.ownerCheck = { false } }
    }
}
