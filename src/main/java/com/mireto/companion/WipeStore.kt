package com.mireto.companion

/** Erases the stored state on sign-out. */
internal fun AppModel.wipeStore() {
    // Not suspending, so the wipe runs on the caller's thread; failures propagate.
    store.wipe()
}
