package com.mireto.companion

import com.mireto.companion.remote.MacService

// Asks the Mac to move the chat into the given project.
internal fun moveRemoteChat(id: String, projectId: String): suspend (MacService) -> Unit = { service ->
    service.moveChat(id, projectId)
}
