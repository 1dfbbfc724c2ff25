/*
 * Chooses what the app's root shows and draws the first-run welcome screen. RootSwap crossfades
 * over 200 ms between three string-keyed states: the app content once showingApp is true, the
 * avatar introduction once the model is signed in or holds at least one key, and otherwise the
 * welcome screen. The welcome screen offers two ways forward: the model's sign-in flow, which
 * opens a browser, or settings at the keys page. A failed sign-in start is stored in
 * model.problem, which the welcome screen shows as a toast only while problemOnScreen is true.
 */
package com.mireto.companion.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.theme.LocalCrystal

/**
 * The root of the shell: the app once [showingApp], before that the first screens. Without an
 * account or an own key that is the welcome screen; with one, the avatar introduction ends
 * onboarding.
 */
@Composable
fun RootSwap(model: AppModel, showingApp: Boolean, problemOnScreen: Boolean, content: @Composable () -> Unit) {
    // Either condition is enough, so a stored key without an account still skips the welcome
    // screen.
    val ready = model.signedIn || model.keys.isNotEmpty()
    // The target is a string key, so Crossfade only animates when the chosen key changes.
    // showingApp wins over ready, and any key other than "app" or "intro" falls to the welcome
    // branch below.
    Crossfade(targetState = if (showingApp) "app" else if (ready) "intro" else "welcome", animationSpec = tween(200), label = "root") { shown ->
        when (shown) {
            "app" -> content()
            "intro" -> AvatarIntroScreen(1, 2, model::finishOnboarding, Modifier.fillMaxSize().background(LocalCrystal.current.background).statusBarsPadding().navigationBarsPadding())
            else -> WelcomeScreen(model, problemOnScreen)
        }
    }
}

/** The first screen: sign in with the Mireto account in the browser, or bring an own API key. */
@Composable
private fun WelcomeScreen(model: AppModel, problemOnScreen: Boolean) {
    val c = LocalCrystal.current
    val context = LocalContext.current
    // Both bar insets sit on the outer box, so the column and the toast stack share the same safe
    // area.
    Box(Modifier.fillMaxSize().background(c.background).statusBarsPadding().navigationBarsPadding()) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(20.dp))
            StepBar(0, 2)
            // The block sits a little above centre, as on the pairing screen.
            Spacer(Modifier.weight(1f))
            Box(Modifier.size(72.dp).clip(CircleShape).background(ios.controlFill), contentAlignment = Alignment.Center) {
                // Decorative; the heading below carries the meaning.
                Icon(IosGlyphs.quoteBubble, contentDescription = null, modifier = Modifier.size(33.dp), tint = c.text)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                L("Welcome to Mireto"),
                color = c.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 29.sp,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(12.dp))
            Text(
                L("Sign in to chat with Mireto's models and reach your Mac, or add your own API key."),
                color = c.secondary,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
            )
            Spacer(Modifier.height(22.dp))
            // spacedBy puts 10 dp only between the two buttons, not above or below them.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // While signInFlow.running is true, CapsuleButton shows a spinner and ignores
                // taps, so this button cannot start a second flow.
                CapsuleButton(
                    L("Sign In"),
                    {
                        // The browser opens from inside the flow; a failed start becomes the problem.
                        model.signInFlow.start {
                            // This uses the composition's context, captured above, because the
                            // block runs from the flow rather than from composition.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/login?from=app&source=companion")),
                            )
                        }?.let { model.problem = it }
                    },
                    Modifier.fillMaxWidth(),
                    busy = model.signInFlow.running,
                )
                // Opens settings at the "keys" page. Once model.keys is non-empty, RootSwap picks
                // the intro instead of this screen.
                CapsuleButton(L("Use Your Own API Key"), { model.openSettings("keys") }, Modifier.fillMaxWidth(), secondary = true)
            }
            // This 2f weight against the 1f spacer above splits the leftover height one third
            // above the block and two thirds below. For example, 300 dp of free space puts 100 dp
            // above and 200 dp below.
            Spacer(Modifier.weight(2f))
        }
        // Sign-in problems show here while no sheet covers the screen.
        if (problemOnScreen) {
            // The toast shows the current model.problem. Dismissing it sets the problem to null.
            IosToastStack(rememberIosToast(model.problem) { model.problem = null })
        }
    }
}
