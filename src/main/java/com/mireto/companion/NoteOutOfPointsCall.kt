/*
 * Forwards to AppModel.noteOutOfPoints as a no-argument callback.
 */
package com.mireto.companion

internal class NoteOutOfPointsCall(private val model: AppModel) : (() -> Unit) {
    override fun invoke() { model.noteOutOfPoints() }
}
