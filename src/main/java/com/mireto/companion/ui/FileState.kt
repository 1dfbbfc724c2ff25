/*
 * Sealed set of states a file view can be in, where each variant carries only the data that state
 * needs, such as a file, page, playback or text.
 */
package com.mireto.companion.ui

import java.io.File

internal sealed interface FileState {
    data object Loading : FileState
    data object Downloading : FileState
    class Playing(val playback: MediaPlayback) : FileState
    class Shown(val file: File, val page: FilePage) : FileState
    class SaveOnly(val file: File) : FileState
    class Loaded(val content: String, val truncated: Boolean) : FileState
    class Failed(val text: String) : FileState
    data object Unsupported : FileState
}
