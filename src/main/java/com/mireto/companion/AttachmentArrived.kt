package com.mireto.companion

// Bump the revision to signal that an attachment arrived.
internal suspend fun AppModel.attachmentArrived() { attachmentRevision++ }
