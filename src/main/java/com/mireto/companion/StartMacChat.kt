/*
 * Starts a new chat on the home Mac: reads attachment files on the IO dispatcher, creates the chat
 * through HomeMac.start, puts it first in the saved remote chat list, clears the sent home draft,
 * opens the chat and sends the first message. Several steps compare epoch with macEpoch, so a run
 * overtaken by a Mac change stops without touching newer state, and finishStarting runs on every
 * exit.
 */
package com.mireto.companion

import com.mireto.companion.data.Attachment
import com.mireto.companion.data.PreparedAttachment
import com.mireto.companion.data.obj
import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.remote.HomeMac
import com.mireto.companion.remote.MacService
import com.mireto.companion.remote.RemoteAgent
import com.mireto.companion.remote.RemoteSession
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.startMacChat(
    gateway: CompanionGateway,
    id: String,
    agent: RemoteAgent,
    content: String,
    project: String?,
    epoch: Int,
    started: () -> Unit,
    files: List<Attachment>,
    draftId: String,
) {
    // Resets the flags only while epoch still matches macEpoch, leaving them alone once macEpoch
    // has moved on.
    fun finishStarting() {
        if (epoch != macEpoch) return
        macStarting = false
        macUploading = false
    }
    try {
        val prepared = withContext(Dispatchers.IO) {
            files.map { attachment ->
                val file = store.attachmentFile(draftId, attachment.id)
                // One missing file aborts the whole start, and the generic catch turns this
                // IOException into problem.
                if (!file.isFile) throw IOException("Couldn't attach this file.")
                PreparedAttachment(attachment, file.readBytes())
            }
        }
        val (chat, sent) = HomeMac.start(MacService(gateway), id, agent, content, prepared, project) {
            if (epoch != macEpoch) throw CancellationException("The Mac changed")
        }
        if (epoch != macEpoch) return finishStarting()
        if (project == null) startingSessionId = null
        val entry = obj(
            "sessionId" to chat.sessionId,
            "title" to chat.title,
            "commandName" to chat.commandName,
            "extensionName" to chat.extensionName,
            "commandType" to chat.commandType,
            "lastUseTime" to System.currentTimeMillis(),
        )
        project?.let { entry.put("projectId", it) }
        // The new entry goes first and any older entry with the same sessionId is dropped, so no
        // duplicate remains.
        remoteChats = listOf(entry) + remoteChats.filter { it.optString("sessionId") != chat.sessionId }
        saveRemoteList()
        analytics.track(
            "new_chat_started",
            mapOf("has_project" to (project != null), "window" to if (project != null) "android_remote" else "android_home"),
        )
        if (project == null) {
            // Clears the draft only if it is unchanged since sending: draft " hi " trims to "hi",
            // which matches content "hi".
            if (draft.trim() == content) draft = ""
            draftAttachments = draftAttachments.filterNot { draftAttachment ->
                files.any { it.id == draftAttachment.id }
            }
        }
        started()
        openRemote(chat, project)
        // sendFirst runs only if openRemote left a session for this same chat.
        remoteSession?.takeIf { it.sessionId == chat.sessionId }?.sendFirst(content, sent)
        finishStarting()
    } catch (error: CancellationException) {
        finishStarting()
        throw error
    } catch (error: Exception) {
        // The error is shown only if this start is still current.
        if (epoch == macEpoch) problem = RemoteSession.describe(error)
        finishStarting()
    } finally {
        finishStarting()
    }
}
