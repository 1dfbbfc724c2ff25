package com.mireto.companion.update

import android.content.Intent

/** What the updater is doing, as the update dialog shows it. */
sealed class UpdateState {
    data object Idle : UpdateState()

    /** A check the user started is running. */
    data object Checking : UpdateState()

    /** A check the user started found nothing newer. */
    data object UpToDate : UpdateState()

    data class Available(val update: AvailableUpdate) : UpdateState()

    /** [downloaded] of [total] bytes; the total is the patch size while a patch downloads. */
    data class Downloading(val update: AvailableUpdate, val downloaded: Long, val total: Long) : UpdateState() {
        /** 0 to 1 for the progress bar; 0 while the total is unknown. */
        val progress: Float get() = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    /** Installing from this source must be allowed in Settings first. */
    data class NeedsPermission(val update: AvailableUpdate) : UpdateState()

    /** [confirm] is the system's install confirmation, not yet shown. */
    data class Installing(val update: AvailableUpdate, val confirm: Intent? = null) : UpdateState()

    /** [update] is null when the check itself failed. */
    data class Failed(val update: AvailableUpdate?, val reason: UpdateFailure) : UpdateState()
}
