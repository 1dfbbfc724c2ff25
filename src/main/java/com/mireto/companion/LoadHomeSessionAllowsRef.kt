/*
 * Binds the given UnlockToAnswer's allows method as a suspend predicate over Boolean.
 */
package com.mireto.companion

import com.mireto.companion.data.UnlockToAnswer

internal fun loadHomeSessionAllows(unlock: UnlockToAnswer): suspend (Boolean) -> Boolean = unlock::allows
