package com.mireto.companion

import com.mireto.companion.data.UnlockToAnswer

/** Asks the unlock policy whether answering is allowed. */
internal suspend fun UnlockToAnswer.sessionAllows(allowed: Boolean) = allows(allowed)
