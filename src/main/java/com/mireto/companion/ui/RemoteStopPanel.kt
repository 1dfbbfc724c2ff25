/*
 * Shows a full-screen stop screen for a StopKind and turns its buttons into app actions. The
 * overload that takes an AppModel reads the Android context and URI handler from composition. It
 * then hands the stateless overload a callback that routes each RemoteStops.Action to
 * onStopAction. The stateless overload draws a tinted mark, a heading title and a message in the
 * upper area, and one full-width button per action below. It only reports presses through act and
 * never touches the model, so any callback can drive it.
 */
package com.mireto.companion.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.protocol.StopKind
import com.mireto.companion.theme.LocalCrystal

/**
 * The full-screen hard stop. Title, message and one stacked button set come
 * straight from `RemoteStops`; the mark tracks the cause (hand for a kill switch, person for a
 * sign-out). Wired here to the app model: reconnect, sign back in (system browser),
 * pair again or open the beta channel docs.
 */
@Composable
fun RemoteStopPanel(
        app: AppModel,
        stop: StopKind,
        modifier: Modifier = Modifier,
) {
    // Composition locals can only be read inside a composable, so the context and handler are read
    // here and captured by the act lambda for the non-composable onStopAction.
    val context = LocalContext.current
    val handler = LocalUriHandler.current
    // The sign-in flag is read from app.signInFlow.running and passed as plain data, so the
    // stateless overload never needs the model.
    RemoteStopPanel(
            stop = stop,
            mac = app.macName,
            modifier = modifier,
            signingIn = app.signInFlow.running,
            act = { action -> onStopAction(app, context, handler, action) },
    )
}

/**
 * Maps one pressed action to its effect on the model or to an outside app.
 */
private fun onStopAction(
        model: AppModel,
        context: Context,
        handler: UriHandler,
        action: RemoteStops.Action,
) {
    // RECONNECT and TRY_AGAIN share one branch, so both lead to the same retryRemote call.
    when (action) {
        // Open the web login in the system browser; a returned message is shown as the problem.
        RemoteStops.Action.SIGN_IN ->
                model.signInFlow
                        .start {
                            context.startActivity(
                                    Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                    "https://www.vendor.example/login?from=app&source=companion"
                                            ),
                                    ),
                            )
                        }
                        ?.let { model.problem = it }
        // This only sets the model's sheet key to "pair"; the panel itself shows nothing more.
        RemoteStops.Action.PAIR_AGAIN -> model.sheet = "pair"
        RemoteStops.Action.RECONNECT,
        RemoteStops.Action.TRY_AGAIN -> model.retryRemote()
        // runCatching discards any exception from openUri, so a failed open leaves no problem
        // message and the screen unchanged.
        RemoteStops.Action.JOIN_BETA ->
                runCatching {
                    handler.openUri("https://docs.vendor.example/configuration/updates#change-your-update-channel")
                }
    }
}

/**
 * Stateless form: every value comes from its parameters plus LocalCrystal and RemoteStops, which
 * makes it usable with any act callback.
 */
@Composable
fun RemoteStopPanel(
        stop: StopKind,
        mac: String,
        modifier: Modifier = Modifier,
        signingIn: Boolean = false,
        act: (RemoteStops.Action) -> Unit,
) {
    val c = LocalCrystal.current
    // The upper column takes weight 1f, so it gets all the height left after the unweighted button
    // column is measured. This pins the buttons to the bottom and centres the mark and texts in
    // the space above.
    Column(modifier = modifier.fillMaxSize().testTag("remoteStop"), verticalArrangement = Arrangement.Top) {
        Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
        ) {
            // The same shape is used for both clip and border, so the 1dp stroke follows the
            // rounded corners of the filled tile.
            val tile = RoundedCornerShape(10.dp)
            Box(
                    modifier = Modifier.size(64.dp).clip(tile).background(c.raised).border(1.dp, c.stroke, tile).testTag("remoteStopTile"),
                    contentAlignment = Alignment.Center,
            ) {
                // Refused is matched with is because it is a type test, while the other kinds are
                // compared as values. KillSwitch and Removed take ios.amber, Refused takes c.red,
                // and all other kinds take c.text.
                val tint = when (stop) {
                    StopKind.KillSwitch, StopKind.Removed -> ios.amber
                    is StopKind.Refused -> c.red
                    else -> c.text
                }
                // The icon has a null content description, so accessibility services skip it and
                // the heading below carries the meaning.
                Icon(glyph(stop), null, Modifier.size(32.dp), tint = tint)
            }
            Spacer(Modifier.height(24.dp))
            // The heading semantics let screen-reader users jump straight to the title. Its string
            // from RemoteStops.title is passed through L and then fill with mac.
            Text(
                    text = fill(L(RemoteStops.title(stop)), mac),
                    modifier = Modifier.semantics { heading() }.testTag("remoteStopTitle"),
                    color = c.text,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 28.67.sp,
                    textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // Unlike the title, the message fills in RemoteStops.detail(stop, mac) rather than mac
            // itself.
            Text(
                    text = fill(L(RemoteStops.message(stop)), RemoteStops.detail(stop, mac)),
                    modifier = Modifier.testTag("remoteStopMessage"),
                    color = c.secondary,
                    fontSize = 15.sp,
                    lineHeight = 21.9.sp,
                    textAlign = TextAlign.Center,
                    style = LocalTextStyle.current.copy(lineHeightStyle = spacingBelow),
            )
        }
        Column(
                modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
        ) {
            // There is one button per action, in the order RemoteStops.actions returns them. An
            // empty list draws no buttons, but the column still keeps its 16dp bottom padding.
            for (action in RemoteStops.actions(stop)) {
                val label = L(RemoteStops.label(action))
                val buttonModifier = Modifier.fillMaxWidth().testTag("remoteStopButton")
                // All actions except JOIN_BETA become CapsuleButtons. For example, with signingIn
                // true, only the SIGN_IN button gets true as its last argument, while RECONNECT
                // gets false.
                if (action != RemoteStops.Action.JOIN_BETA) {
                    CapsuleButton(
                            label,
                            { act(action) },
                            buttonModifier,
                            50.dp,
                            false,
                            signingIn && action == RemoteStops.Action.SIGN_IN,
                    )
                } else {
                    // The beta opt-in is announced as a link to the update-channel docs.
                    PressButton(
                            { act(action) },
                            buttonModifier
                                    .clearAndSetSemantics {
                                        // clearAndSetSemantics drops the child Text's own
                                        // semantics. Accessibility therefore sees a single node
                                        // whose text is the label wrapped in a URL link, the same
                                        // URL onStopAction opens.
                                        text = buildAnnotatedString {
                                            withLink(
                                                    LinkAnnotation.Url(
                                                            "https://docs.vendor.example/configuration/updates#change-your-update-channel"
                                                    )
                                            ) { append(label) }
                                        }
                                        // The accessibility click calls the same act callback as a
                                        // touch press and returns true to report that it was
                                        // handled.
                                        onClick {
                                            act(action)
                                            true
                                        }
                                    }
                                    .height(50.dp)
                                    .clip(CircleShape)
                                    .background(ios.controlFill),
                    ) {
                        // The visible label is plain one-line text; the link exists only in the
                        // semantics set above.
                        Text(
                                text = label,
                                color = c.text,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 18.sp,
                                maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/** The mark for each kind of stop. */
private fun glyph(stop: StopKind): ImageVector = when (stop) {
    // glyph is a when expression with no else branch, so each StopKind needs a branch of its own
    // for the code to compile.
    StopKind.Update -> IosGlyphs.arrowDownCircle
    StopKind.Replaced -> IosGlyphs.iphoneGen3
    StopKind.Removed -> IosGlyphs.linkBadgePlus
    StopKind.KillSwitch -> IosGlyphs.HandRaised
    StopKind.SignedOut -> IosGlyphs.personCropCircle
    is StopKind.Refused -> IosGlyphs.wifiExclamationmark
}
