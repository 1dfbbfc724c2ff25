/*
 * Connects the call screen's share actions to PhoneShares and draws the floating, draggable camera
 * preview card. While the host is composed, it publishes its callbacks into CallShareUi and resets
 * them to no-ops on dispose. A screen share goes through the consent launcher before
 * shares.startScreen runs. A camera start runs startCameraShare in a coroutine, which can suspend
 * on a deferred that the permission launcher completes. A snapshot watcher stops sharing when the
 * voice phase leaves active, and the preview card springs to a corner from cameraPreviewOrigin
 * whenever no drag is holding it.
 */
package com.mireto.companion.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MobileScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Videocam as OutlinedVideocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mireto.companion.AppModel
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.PhoneShares
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Connects the call surface's share buttons to the app's [PhoneShares], mounts the screen-consent
 * and permission launchers, and renders the floating camera preview and media toasts.
 */
@Composable
fun CallShareHost(app: AppModel) {
    val ctx = LocalContext.current
    val shares = app.shares
    val scope = rememberCoroutineScope()
    // Keyed on the context, so a new context gets a new MediaUi. The same instance feeds both the
    // callbacks' toasts and MediaToastHost below.
    val ui = remember(ctx) { MediaUi(ctx, scope) }

    // Read at callback time so a language change is picked up.
    val lookup = rememberLookup()
    val lookupState = rememberUpdatedState(lookup)

    // ── Screen-share consent sheet ────────────────────────────────────
    val projectionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val data = result.data
        // The result is used only when the user approved, an Intent came back, and the voice phase
        // is still active. If the call ended while the consent sheet was open, the result is
        // dropped without a toast.
        if (result.resultCode == Activity.RESULT_OK && data != null && app.voice.phase == LiveVoiceSession.Phase.active) {
            val ok = shares.startScreen(result.resultCode, data)
            if (!ok) ui.showToast(lookupState.value("The screen share couldn't start."))
        }
    }

    // ── Camera ────────────────────────────────────────────────────────
    // A pending permission request is completed with the launcher's result.
    val pendingPermission = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    // The launcher completes whichever deferred is waiting in the slot and then clears it, so a
    // result that arrives with no pending request does nothing. The one-element array is a stable
    // mutable slot that does not trigger recomposition when written.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> pendingPermission[0]?.complete(granted); pendingPermission[0] = null }

    // Keyed on shares, so a new PhoneShares replaces the published callbacks. On dispose, every
    // callback becomes a no-op and starting is reset to false, so share buttons tapped after the
    // host leaves do nothing.
    DisposableEffect(shares) {
        CallShareUi.shares = shares
        CallShareUi.askScreen = { runCatching { projectionLauncher.launch(shares.screenConsent()) } }
        // starting is set synchronously, before the coroutine is scheduled, so callers see it as
        // soon as startCamera returns.
        CallShareUi.startCamera = { CallShareUi.starting = true; scope.launch { startCameraShare(shares, ui, pendingPermission, permissionLauncher, lookupState) } }
        onDispose { CallShareUi.shares = null; CallShareUi.askScreen = {}; CallShareUi.startCamera = {}; CallShareUi.starting = false }
    }

    // Backgrounding stops the camera; the screen share keeps running.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is removed and re-added whenever the owner or shares changes, so an earlier
    // PhoneShares is never stopped by a later ON_STOP.
    DisposableEffect(lifecycleOwner, shares) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) shares.stopCamera()
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
        }
    }

    // Stop sharing when the voice session ends or drops.
    LaunchedEffect(shares) {
        var appeared = false  // session must have been active before we arm the drop watch
        // snapshotFlow emits only when the Triple differs from the previous one, so a repeated
        // identical state causes no work. app.realtime is read inside collect, not inside this
        // block.
        snapshotFlow {
            Triple(
                shares.isScreen,
                shares.isCamera,
                app.voice.phase == LiveVoiceSession.Phase.active,
            )
        }.collect { (screen, camera, voiceActive) ->
            if (!voiceActive) {
                // While the phase is not active, stop runs on every emission, including the first
                // one when nothing is shared yet.
                shares.stop()
                appeared = false  // reset drop-watch for next session
                return@collect
            }
            appeared = true
            val sessionUp = app.realtime.let { r ->
                when (r) { is com.mireto.companion.voice.live.RealtimeSession.Disconnected -> false; else -> true }
            }
            // With voice active, sharing stops only if a screen or camera share is on and realtime
            // is RealtimeSession.Disconnected. For example, (screen=true, camera=false, active)
            // with a Disconnected session calls stop.
            if (!sessionUp && (screen || camera) && appeared) shares.stop()
        }
    }

    // The callback fires on each tap of the card, before the flip starts.
    CameraPreview(shares) { app.callHaptic() }

    MediaToastHost(ui, modifier = Modifier.statusBarsPadding())
}

/**
 * Shows a 96×128 dp card while shares.isCamera is true. Its position comes from an Animatable
 * offset that springs to the current corner, dragging moves it, and a tap plays the flip.
 */
@Composable
private fun CameraPreview(shares: PhoneShares, tap: () -> Unit) {
    val cameraOn = shares.isCamera
    // A plain array rather than state: writing it during composition does not schedule another
    // recomposition.
    val preview = remember { arrayOfNulls<Preview>(1) }
    if (cameraOn) preview[0] = shares.preview  // kept after the camera stops, while the card animates out

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        val insets = WindowInsets.systemBars.union(WindowInsets.displayCutout)
        val maxWidthPx = constraints.maxWidth.toFloat()
        val maxHeightPx = constraints.maxHeight.toFloat()
        // Pixels per dp. For example, 1080 px of width at density 2.75 is about 392.7 dp for the
        // placement math.
        val scale = density.density

        // Only a completed drag changes the corner.
        val cornerState = remember { mutableStateOf(CameraPreviewPlace.Corner(top = false, left = false)) }
        val corner by cornerState

        // The card's resting origin for the current corner and geometry, in px.
        val home = cameraPreviewOrigin(
            insets,
            density,
            layoutDirection,
            maxWidthPx,
            scale,
            maxHeightPx,
            corner,
        )

        // Created once with the first home. Later changes to home are followed by the
        // LaunchedEffect below; the Animatable is not re-created.
        val anim = remember { Animatable(home, Offset.VectorConverter) }
        val dragging = remember { mutableStateOf(false) }
        // Restarts when the corner, the geometry or cameraOn changes, cancelling any spring still
        // running. A card that reappears is therefore sent to its current home.
        LaunchedEffect(home, cameraOn) {
            followCameraOrigin(anim, home, dragging)
        }
        val scope = rememberCoroutineScope()
        // Card rotation for the flip animation.
        val flip = remember { Animatable(0f) }

        AnimatedVisibility(
            visible = cameraOn,
            modifier = Modifier.absoluteOffset {
                // anim.value is read in the placement lambda, so animation frames move the card
                // without recomposing. absoluteOffset ignores RTL mirroring, which matches the
                // layout-direction-aware insets already folded into home.
                IntOffset(anim.value.x.roundToInt(), anim.value.y.roundToInt())
            },
            enter = fadeIn(spring(dampingRatio = 0.85f, stiffness = 439f)) +
                scaleIn(spring(dampingRatio = 0.85f, stiffness = 439f), initialScale = 0.85f),
            exit = fadeOut(tween(200)) + scaleOut(tween(200), targetScale = 0.85f),
        ) {
            val a11y = L("Shared camera")
            val flipCamera = L("Flip Camera")
            val shape = RoundedCornerShape(16.dp)
            // cameraDistance grows with density so the rotationY flip keeps the same perspective
            // on every screen. graphicsLayer comes before clip, so the rounded, clipped card
            // rotates as one piece.
            Box(
                modifier = Modifier
                    .size(96.dp, 128.dp)
                    .graphicsLayer { rotationY = flip.value; cameraDistance = 12 * density.density }
                    .clip(shape)
                    .background(Color.White.copy(alpha = 0.12f))
                    .border(1.dp, Color.White.copy(alpha = 0.22f), shape)
                    // Dragging moves the card; releasing picks the corner it settles in.
                    // Corner and dragging are passed as state holders so the running gesture reads
                    // the latest values; the handler restarts only when shares or the available
                    // size change.
                    .pointerInput(
                        shares, maxWidthPx, maxHeightPx,
                        block = CameraPreviewDragHandler(
                            dragging, density.density, anim, maxWidthPx, maxHeightPx, scope,
                            cornerState, insets, density, layoutDirection,
                        ),
                    )
                    .clickable(
                        role = Role.Button,
                        onClickLabel = flipCamera,
                        onClick = { tap(); scope.launch { flipTurn(flip, shares) } },
                    )
                    .semantics { contentDescription = a11y }
                    .testTag("cameraPreview"),
                contentAlignment = Alignment.TopStart,
            ) {
                val v = preview[0]
                // No Preview has been captured yet, so a dim camera icon fills the card instead.
                if (v == null) {
                    Icon(
                        Icons.Filled.Videocam,
                        null,
                        Modifier.align(Alignment.Center).size(30.dp),
                        Color.White.copy(alpha = 0.35f),
                    )
                } else {
                    // A different Preview instance gets a fresh PreviewView and a fresh disposal
                    // effect, rather than rebinding the existing view.
                    key(v) {
                        AndroidView(
                            factory = {
                                PreviewView(it).apply {
                                    // TextureView-backed: a SurfaceView can't clip to a Compose
                                    // rounded shape.
                                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                                    // FILL_CENTER fills the whole 96×128 card and crops the
                                    // overflow. The transparent background lets the card's
                                    // translucent fill show until frames arrive.
                                    scaleType = PreviewView.ScaleType.FILL_CENTER
                                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                                    // Binding the preview's surface provider to this view is what
                                    // starts frames flowing into it.
                                    v.setSurfaceProvider(surfaceProvider)
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Runs when v is replaced or the card leaves composition. Because the slot
                        // keeps the last Preview, that happens only after the exit animation ends.
                        DisposableEffect(v) {
                            onDispose {
                                PreviewDisposer(shares, v).dispose()
                            }
                        }
                    }
                }

                // `cameraswitch` hint, bottom-right.
                Box(
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Cameraswitch, null, Modifier.size(16.dp), Color.White) }
            }
        }
    }
}

/**
 * Converts pixel geometry and insets to dp, lets CameraPreviewPlace.origin place the card in dp,
 * and scales the result back to pixels. For example, with scale 2.75, a top inset of 66 px becomes
 * 24 dp, and a dp origin of (300, 40) becomes (825, 110) px. The insets are passed positionally in
 * the order left, top, right, bottom.
 */
internal fun cameraPreviewOrigin(
    insets: WindowInsets,
    density: Density,
    layoutDirection: LayoutDirection,
    availableWidth: Float,
    scale: Float,
    availableHeight: Float,
    corner: CameraPreviewPlace.Corner,
): Offset {
    // Safe-area insets in dp; the placement works in dp and is scaled back to px.
    val safeArea = listOf(
        insets.getLeft(density, layoutDirection),
        insets.getTop(density),
        insets.getRight(density, layoutDirection),
        insets.getBottom(density),
    ).map { inset -> inset / scale }

    // Offset times scale multiplies both x and y, so the dp origin returns in the same pixel space
    // that absoluteOffset uses.
    return CameraPreviewPlace.origin(
        corner,
        availableWidth / scale,
        availableHeight / scale,
        safeArea[0],
        safeArea[1],
        safeArea[2],
        safeArea[3],
    ) * scale
}

/** Springs the card to [home] unless a drag is holding it. */
private suspend fun followCameraOrigin(
    anim: Animatable<Offset, AnimationVector2D>,
    home: Offset,
    dragging: MutableState<Boolean>,
) {
    // dragging is checked once, when the effect starts. If it is true, this call leaves the card
    // where it is, and only a later change of home or cameraOn runs the check again. The spring
    // uses damping 0.8 and stiffness 322.
    if (!dragging.value) anim.animateTo(home, spring(0.8f, 322f))
}
