/*
 * Lists the states a remote image can be in; only the loaded state carries the image.
 */
package com.mireto.companion.remote

sealed interface RemoteImagePhase {
    data object Loading : RemoteImagePhase

    data class Loaded(val image: RemoteImage) : RemoteImagePhase

    data object Failed : RemoteImagePhase

    data object Missing : RemoteImagePhase

    data object Offline : RemoteImagePhase
}
