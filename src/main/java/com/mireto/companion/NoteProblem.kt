package com.mireto.companion

// Record the sync problem message.
internal suspend fun AppModel.noteProblem(message: String) { syncProblem = message }
