/*
 * Turns overscroll at the top of a scrolling list into a refresh gesture with three phases. Scroll
 * deltas pass through move, which applies resistance, records velocity and fires refresh once the
 * pull passes the threshold. onPreFling settles the pull to the hold height or to zero. refresh
 * calls pop and starts the spin clock and bloom. end either resets at once or runs goAway, which
 * retracts the pull and plays the exit before reset. Public state is snapshot state or Animatable,
 * so readers see each change.
 */
package com.mireto.companion.ui

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/** The pull gesture's animation model: tracks the pull, triggers [pop] and drives the spinner state. */
internal class IosRefreshControl(
    private val scope: CoroutineScope,
    private val pop: () -> Unit,
    private val refreshing: () -> Boolean,
) : NestedScrollConnection {

    /**
     * Idle waits for a pull, Refreshing keeps the spinner running, and Away plays the exit
     * animation.
     */
    enum class Phase { Idle, Refreshing, Away }
    /**
     * Pixels per dp, used to convert between px and the dp values that IosRefreshMath works in; 1
     * keeps the divisions defined until a real value is set.
     */
    var density = 1f
    var height = 1f

    /** Px of visible pull. */
    var visible by mutableFloatStateOf(0f)
    var phase by mutableStateOf(Phase.Idle)
    /** Milliseconds since the current spin started. */
    var spinMs by mutableLongStateOf(0L)

    /** End-of-refresh exit progress, 0→1. */
    val away = Animatable(0f)
    /** Pop-bloom, 0→1→0. */
    val bloom = Animatable(0f)
    /**
     * Fraction of the max snap distance that was visible when the refresh fired, capped at 1;
     * begin uses 1.
     */
    var shownAtPop = 1f
    private var dragging = false
    /**
     * Set when a refresh ends mid-drag, so the same drag cannot trigger again until the pull drops
     * to within 5 dp.
     */
    private var spent = false
    /**
     * Derived from pull speed at trigger time; begin sets it to 0.
     */
    var stiffness = 0f
    private var settle: Job? = null
    private var spin: Job? = null
    /**
     * Tracks pull position in dp against uptime ms, so points are absolute rather than deltas.
     */
    private val speed = VelocityTracker1D(isDataDifferential = false)

    /**
     * Resting pull while refreshing; zero otherwise, so settling then returns to zero.
     */
    private val hold get() = if (phase == Phase.Refreshing) density * IosRefreshMath.hold else 0f
    private val threshold get() = IosRefreshMath.threshold(height / density) * density

    /**
     * The first user scroll of a drag cancels any settle animation so the finger takes over;
     * dragging is cleared in onPreFling.
     */
    private fun grab() {
        if (!dragging) {
            dragging = true
            settle?.cancel()
            speed.resetTracking()
        }
    }

    /** Dropping back near zero re-arms the pull after a spent refresh. */
    internal fun show(px: Float) {
        visible = px
        // With density 2, any pull of 10 px or less re-arms.
        if (px <= density * 5f) spent = false
    }

    private fun move(px: Float) {
        show(IosRefreshMath.pull(visible, px, hold, height))
        speed.addDataPoint(SystemClock.uptimeMillis(), visible / density)
        when {
            dragging && !spent && phase == Phase.Idle && visible >= threshold -> refresh()
            // Hysteresis: dropping below 75% of the threshold during Away returns to Idle, so
            // pulling past the threshold again can fire a new refresh.
            dragging && phase == Phase.Away && visible <= threshold * 0.75f -> reset()
        }
    }

    private fun refresh() {
        phase = Phase.Refreshing
        // Velocity arrives in dp per second; dividing by 1000 gives dp per ms.
        stiffness = IosRefreshMath.stiffness(speed.calculateVelocity() / 1000f)
        // With visible 120 px, density 2 and maxSnap 80, this is 60 / 80 = 0.75.
        shownAtPop = min(visible / density / IosRefreshMath.maxSnap(height / density), 1f)
        clock()
        scope.launch {
            bloom.snapTo(0f)
            bloom.animateTo(1f, tween(IosRefreshMath.bloomMs, easing = LinearEasing))
            bloom.animateTo(0f, tween(IosRefreshMath.unbloomMs, easing = IosRefreshMath.easeInOut))
        }
        pop()
        // Give the host two frames to start loading before checking whether it is refreshing.
        scope.launch {
            withFrameNanos {}
            withFrameNanos {}
            if (!refreshing()) end()
        }
    }

    private fun clock() {
        spinMs = 0L
        spin?.cancel()
        spin = scope.launch {
            // The first frame time is the base; the loop runs until clock or end cancels it.
            val start = withInfiniteAnimationFrameMillis { it }
            while (true) {
                withInfiniteAnimationFrameMillis { spinMs = it - start }
            }
        }
    }

    // Starts a refresh without a pull; a cycle still leaving (Away) is reset first.
    fun begin() {
        if (phase == Phase.Refreshing) return
        if (phase == Phase.Away) {
            settle?.cancel()
            reset()
        }
        phase = Phase.Refreshing
        stiffness = 0f
        shownAtPop = 1f
        clock()
    }

    fun end() {
        if (phase != Phase.Refreshing) return
        spin?.cancel()
        when {
            // Ending mid-drag resets at once, and spent blocks a retrigger.
            dragging -> { spent = true; reset() }
            visible <= 0f -> reset()
            else -> goAway()
        }
    }

    private fun goAway() {
        phase = Phase.Away
        settle?.cancel()
        // The glyph leaves while the pull retracts over the same duration, then everything resets.
        settle = scope.launch {
            coroutineScope {
                launch { away.animateTo(1f, tween(IosRefreshMath.awayMs, easing = IosRefreshMath.easeInOut)) }
                animate(visible, 0f, 0f, tween(IosRefreshMath.awayMs, easing = IosRefreshMath.easeInOut)) { v, _ -> show(v) }
            }
            reset()
        }
    }

    private fun reset() {
        phase = Phase.Idle
        spinMs = 0L
        // snapTo suspends, so it needs a coroutine.
        scope.launch { away.snapTo(0f); bloom.snapTo(0f) }
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput) grab()
        // Upward motion first retracts the visible pull.
        if (available.y >= 0f || visible <= 0f) return Offset.Zero
        // Consumes only as much upward motion as retracts the pull: available -30 with unpull 12
        // gives -12, and the list scrolls by the rest.
        val y = max(available.y, -IosRefreshMath.unpull(visible, hold, height))
        move(y)
        return Offset(0f, y)
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Drag only: flings never extend the pull.
        if (source != NestedScrollSource.UserInput || available.y <= 0f) return Offset.Zero
        move(available.y)
        return Offset(0f, available.y)
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        dragging = false
        if (visible <= 0f) return Velocity.Zero
        if (phase == Phase.Away) {
            goAway()
            // Returning available consumes the fling velocity while the exit runs.
            return available
        }
        if (phase == Phase.Refreshing && visible <= hold) return Velocity.Zero
        val target = hold

        settle?.cancel()
        settle = scope.launch {
            // Critically damped spring, so the pull settles without overshoot.
            animate(visible, target, 0f, spring(dampingRatio = 1f, stiffness = 200f)) { v, _ -> show(v) }
        }
        return available
    }
}
