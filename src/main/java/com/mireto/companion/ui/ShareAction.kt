package com.mireto.companion.ui

/** A function that invokes [FileSheetModel.openShare] on the [model]. */
private class ShareAction(
    private val model: FileSheetModel,
) : () -> Unit {
  /**
   * Shares again on every call, always through the model fixed at construction.
   */
  override fun invoke() = model.openShare()
}
