package com.mireto.companion.remote

import com.mireto.companion.voice.live.MacHeard
import java.util.concurrent.CancellationException

class RemoteSession {
    /** The version of the current load; results from an older load are dropped. */
    internal var generation = 0

    private var onScreen = false

    private val hub: MacHubModel

    internal var transcript: LiveTranscript

    private var heard: List<RemoteMessage>

    internal suspend fun reload(service: MacService, version: Int, rereading: Set<String> = emptySet()) {
        if (streaming && transcript.live != null) return
        var fetched: List<RemoteMessage>? = null
        val anchor = hub.refreshAnchor(transcript.messages, rereading) ?: MessageSync.anchor(transcript.messages)
        if (anchor != null) {
            // Fetch only what was stored since the anchor, and merge it into the current transcript.
            val since = MessageSync.shift(anchor.storedAt!!, -1L)
            if (since != null) {
                val page = service.messages(sessionId, since = since, limit = 100)
                // Stops here if a newer load has started, so an older result never overwrites the
                // transcript.
                current(version)
                fetched = MessageSync.merge(transcript.messages, anchor.id, page.messages, !page.hasOlder)
            }
        }
        if (fetched == null) {
            // No usable anchor or merge: load the latest page in full.
            val page = service.messages(sessionId)
            current(version)
            fetched = page.messages
            // hasOlder is only updated by a full load; a merge leaves it unchanged.
            hasOlder = page.hasOlder
        }
        // A stream may have started while the fetch was suspended, so check again before replacing
        // messages it is writing.
        if (streaming && transcript.live != null) return
        val list = fetched ?: emptyList()
        val known = transcript.messages.map { it.id }.toSet()
        val newUser = list.filter { it.isUser && it.id !in known }
        // While streaming, keep local echoes the Mac has not stored yet.
        val locals = if (streaming) {
            transcript.messages.filter { message ->
                message.id.startsWith("local-") && newUser.none { it.plainText == message.plainText }
            }
        } else {
            emptyList()
        }
        transcript.messages = MacHeard.showing(heard, list + locals + hub.unsent(list))
        loaded = true
        readFromMac = true
        publish()
        saveCache()
    }

    internal suspend fun refreshPending(service: MacService, version: Int) {
        val result = service.pending(sessionId)
        current(version)
        pending = result.messages
        activeRunId = result.activeRunId
    }

    internal suspend fun refreshQuestions(service: MacService, version: Int) {
        val shown = question
        val questions = service.questions(sessionId, onScreen, shown?.id)
        current(version)
        val next = questions.pending.firstOrNull { it.sessionId == sessionId }
        question = if (next?.id == shown?.id && next != null && shown != null) {
            // Same question again: keep thumbnails already known for options that arrive without one.
            next.copy(options = next.options.map { option ->
                if (option.thumbnail.isEmpty()) {
                    option.copy(thumbnail = shown.options.firstOrNull { it.id == option.id }?.thumbnail ?: "")
                } else {
                    option
                }
            })
        } else {
            next
        }
        if (shown != null && next?.id != shown.id) {
            // Only set once the shown question is gone; answers whose author is "companion" are
            // ignored.
            answered = questions.answered.firstOrNull { it.id == shown.id && it.by != "companion" }
        }
    }

    internal suspend fun refreshFileChanges(service: MacService, version: Int) {
        val changes = try {
            service.fileChanges(sessionId)
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine still stops; any other failure keeps the
            // current file changes.
            if (e is CancellationException) throw e
            return
        }
        // Assign only for the current load and only on a real change.
        if (version == generation && changes != fileChanges) {
            fileChanges = changes
        }
    }

    private suspend fun refreshFollow(service: MacService, version: Int) {
        val follows = try {
            service.follow(sessionId)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return
        }
        if (version == generation) {
            following = follows
        }
    }
}
