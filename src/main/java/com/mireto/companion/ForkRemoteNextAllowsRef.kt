/*
 * Binds one UnlockToAnswer's allows method as a suspend Boolean-to-Boolean function.
 */
package com.mireto.companion

import com.mireto.companion.data.UnlockToAnswer

internal fun forkRemoteNextAllows(unlock: UnlockToAnswer): suspend (Boolean) -> Boolean = unlock::allows
