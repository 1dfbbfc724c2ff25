/*
 * Supplies the pointer-input handler for a viewer page. For every gesture it builds a fresh
 * ViewerZoomGesture from the same constructor values and runs its gesture function inside the
 * pointer event scope. The handler holds no state of its own. Zoomed, settling, flying, anchor,
 * shrinks and pull are MutableStates that each gesture reads and writes, so one gesture's changes
 * are seen by the next gesture and by whoever owns those states.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import com.mireto.companion.remote.RemoteImage
import com.mireto.companion.remote.RemoteMedia

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the pull-to-dismiss gesture for every pointer gesture on a viewer page,
 * delegating each one to a [ViewerZoomGesture].
 */
internal class ViewerGestureHandler(
    private val index: Int,
    private val coroutineScope: CoroutineScope,
    private val zoomed: MutableState<Boolean>,
    private val settling: MutableState<Boolean>,
    private val flying: MutableState<ZoomFlight?>,
    private val anchor: MutableState<Offset>,
    private val viewer: MediaUi.Viewer,
    private val still: Boolean,
    private val ui: MediaUi,
    private val items: List<RemoteMedia>,
    private val images: SnapshotStateMap<Int, RemoteImage>,
    private val shrinks: MutableState<Boolean>,
    private val pull: MutableState<Offset>,
    private val height: Float,
    private val density: Density,
    private val playback: MediaPlayback,
    private val closed: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture starts the block again once all pointers are up, so a gesture that
        // returns early does not stop later touches from being handled.
        awaitEachGesture {
            with(
                ViewerZoomGesture(
                    index = index,
                    coroutineScope = coroutineScope,
                    zoomed = zoomed,
                    settling = settling,
                    flying = flying,
                    anchor = anchor,
                    viewer = viewer,
                    still = still,
                    ui = ui,
                    items = items,
                    images = images,
                    shrinks = shrinks,
                    pull = pull,
                    height = height,
                    density = this@ViewerGestureHandler.density,
                    playback = playback,
                    closed = closed,
                ),
            ) { gesture() }
        }
    }
}
