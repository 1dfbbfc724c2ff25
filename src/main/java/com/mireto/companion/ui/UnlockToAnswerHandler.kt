package com.mireto.companion.ui

import com.mireto.companion.AppModel

/**
 * "Unlock to answer" switch handler in the settings: forwards the flag to
 * [AppModel.changeUnlockToAnswer].
 */
internal class UnlockToAnswerHandler(
    private val app: AppModel,
) : (Boolean) -> Unit {
    /**
     * The switch value reaches the model unchanged; nothing is stored here.
     */
    override fun invoke(answer: Boolean) = app.changeUnlockToAnswer(answer)
}
