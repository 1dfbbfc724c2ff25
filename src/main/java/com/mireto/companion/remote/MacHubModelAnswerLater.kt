package com.mireto.companion.remote

/** Sends the answer and reports whether it succeeded to [done]. */
private suspend fun MacHubModel.answerLater(
    done: (Boolean) -> Unit,
    taskId: String,
    questionId: String,
    values: List<String>,
    text: String?,
    decline: Boolean,
    sentLabel: String
) {
    // If answer throws, done is never called.
    done(answer(taskId, questionId, values, text, decline, sentLabel))
}
