package com.mireto.companion.voice.live

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.protocol.MacConnectionLost
import com.mireto.companion.protocol.MacHttpException
import com.mireto.companion.protocol.MacRemoteFailure
import com.mireto.companion.protocol.MacResponseTooLarge
import com.mireto.companion.remote.MacService
import com.mireto.companion.remote.RemoteAgent
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.remote.objects
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live Talk's link to the paired Mac: delegates tasks, enters Chat Hubs, reads and acknowledges
 * announcements, reports call presence and saves transcripts. Every user-facing failure is a fixed
 * phrase ([Failure.spoken], [Failure.notice]).
 */
class LiveMacLink(
    private val host: LiveMacHost,
) {
    /** The connected Mac's name for user-facing sentences. */
    val macName: String get() = host.macName.ifEmpty { "your Mac" }

    /** True while the phone is paired with a Mac. */
    val isPaired: Boolean get() = host.isPaired

    /** Set when the Mac refuses hub routes as not available, cleared when it serves one. */
    var oneAtATime = false
        private set

    /** The assistant's reply for one delegated task, bound to the chat the user started it in. */
    data class Reply(val sessionId: String, val action: String, val content: String)

    /**
     * Send Live Talk's task to the Mac. A hub message is tried first; only when the chat is not a
     * hub does the request go to the delegation route [ROUTE] with the bounded transcript.
     *
     * @return the Mac's answer to relay. Throws [Failure] when it could not be confirmed.
     */
    suspend fun run(
        sessionId: String,
        liveSessionId: String,
        delegationId: String,
        request: String,
        rows: List<LiveCaptionRow>,
        phoneScreen: Boolean = false,
    ): Reply {
        /**
         * Read once before the call so every failure sentence names the Mac that was current when
         * the task started.
         */
        val mac = macName
        return try {
            val service = reach()
            val hub = hubMessage(
                service,
                sessionId,
                prefix(request, MAX_TEXT),
                delegationId,
                phoneScreen,
            )
            if (hub != null) return hub

            val body = obj(
                "sessionId" to sessionId,
                "liveSessionId" to liveSessionId,
                "delegationId" to delegationId,
                "newText" to prefix(request, MAX_TEXT),
                "transcript" to transcript(rows),
            ).also { body ->
                val params = callParams(phoneScreen)
                // Copies the call parameters (device and, when set, phoneScreen) into the request
                // body.
                for (key in params.keys()) body.put(key, params.get(key))
            }
            val json = service.call(ROUTE, body)
            // Cancellation that arrived during the call wins over a reply; failure() passes the
            // CancellationException through untouched.
            coroutineContext.ensureActive()
            // An answer with no text is treated as a failed task.
            val content = (json.opt("content") as? String)?.trim().orEmpty()
            if (content.isEmpty()) throw Failure.Failed
            Reply(sessionId, json.opt("action") as? String ?: "task", content)
        } catch (e: Exception) {
            throw failure(e, mac)
        }
    }

    /** Whether [sessionId] should be counted as running an agent step on the connected Mac. */
    fun isAgentRunning(sessionId: String): Boolean {
        if (!reachable()) return false
        // An unknown run status counts as not running.
        return host.runStatus(sessionId)?.let { isWorking(it) } ?: false
    }

    /** The agent's current work item for [sessionId], when the Mac is reachable. */
    fun agentStep(sessionId: String): String? =
        if (reachable()) host.agentStep(sessionId) else null

    /**
     * Only a Failure from reach() means unreachable; no network call is made here.
     */
    private fun reachable(): Boolean = try { reach(); true } catch (failure: Failure) { false }

    private fun reach(): MacService {
        if (!host.isPaired) throw Failure.NotPaired
        val gateway: CompanionGateway = host.macGateway() ?: throw Failure.Offline(macName)
        return MacService(gateway)
    }

    /** The Chat Hub entered for a chat, and whether it was already running elsewhere. */
    data class Entry(val hubId: String, val joined: Boolean)

    /**
     * Enter the hub behind [commandKey]. `null` means no hub was entered: the key is not a hub key,
     * the Mac is unreachable, the request failed, or it took longer than [ENTER_LIMIT].
     */
    suspend fun enter(sessionId: String, commandKey: String): Entry? {
        /**
         * Hub command keys contain '|'; any other key returns null without contacting the Mac.
         */
        if ('|' !in commandKey) return null
        /**
         * Unpaired or offline gives null here rather than a Failure.
         */
        val service = try { reach() } catch (failure: Failure) { return null }
        /**
         * A timeout after ENTER_LIMIT yields null like any failure. The CancellationException
         * rethrow below lets both the timeout and outer cancellation propagate instead of being
         * treated as a refused hub.
         */
        val json = withTimeoutOrNull(ENTER_LIMIT) {
            try {
                val response = service.call(
                    ENTER_ROUTE,
                    obj("sessionId" to sessionId, "commandKey" to commandKey),
                )
                // A served hub route clears the one-at-a-time latch.
                oneAtATime = false
                response
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A Mac without hub routes latches one-at-a-time; other failures set nothing.
                if (noHubs(e)) oneAtATime = true
                null
            }
        } ?: return null
        return entry(sessionId, json)
    }

    /** Enter the hub for [sessionId]'s chat, when it is an Agent chat. */
    suspend fun enter(sessionId: String): Entry? {
        // Only chats whose commandType is "agent" can enter a hub.
        val chat = host.chat(sessionId)?.takeIf { it.commandType == "agent" } ?: return null
        return enter(sessionId, chat.commandKey)
    }

    suspend fun hubChat(hubId: String, agent: RemoteAgent): RemoteChat? =
        host.liveTalkHubChat(hubId, agent)

    fun open(sessionId: String) = host.openChat(sessionId)

    fun chat(sessionId: String): RemoteChat? = host.chat(sessionId)

    /** Pending hub announcements; `null` on any failure. */
    suspend fun announcements(hubId: String, away: Boolean, progress: Boolean = false): Announcements? =
        try {
            val service = reach()
            val body = obj(
                "hubId" to hubId,
                "consume" to false,
                "away" to away,
                "progress" to (progress && !away),
            )
            // A failed call throws and becomes null here like any other failure.
            Companion.announcements(service.call(ANNOUNCEMENTS_ROUTE, body))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    /** Report whether the call [callId] on [hubId] is live; failures are ignored. */
    suspend fun presence(hubId: String, callId: String, live: Boolean) {
        try {
            val service = reach()
            service.call(
                CALL_ROUTE,
                obj(
                    "hubId" to hubId,
                    "callId" to callId,
                    "live" to live,
                    "device" to DEVICE,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    fun callChanged() = host.voiceCallChanged()

    /** Acknowledge announcement [items] once they were told; failures are ignored. */
    suspend fun told(hubId: String, away: Boolean, items: List<JSONObject>) {
        try {
            val service = reach()
            service.call(
                ANNOUNCEMENTS_ROUTE,
                obj(
                    "hubId" to hubId,
                    "away" to away,
                    "ack" to JSONArray(items),
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    /**
     * The voice setup for [sessionId]. Throws [Failure] when the Mac could not be reached, is too
     * old to serve the route, or refused the session.
     */
    suspend fun voice(sessionId: String): Voice {
        val mac = macName
        return try {
            val service = reach()
            Companion.voice(sessionId, service.call(PREPARE_ROUTE, obj("sessionId" to sessionId)))
        } catch (e: Exception) {
            throw failure(e, mac)
        }
    }

    /** Bounded, failure-as-data form of [voice]: a timeout becomes [Failure.TimedOut]. */
    suspend fun voice(sessionId: String, withinMs: Long): Result<Voice> {
        val mac = macName
        return try {
            // A timeout becomes TimedOut, a Failure from voice() becomes Result.failure, and outer
            // cancellation is rethrown below rather than wrapped.
            withTimeoutOrNull(withinMs) { Result.success(voice(sessionId)) }
                ?: Result.failure(Failure.TimedOut(mac))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Save the caption revisions of one live session in chunks of 32, trying each chunk up to three
     * times with a pause in between. Returns false when a chunk could not be saved.
     */
    suspend fun save(
        sessionId: String,
        liveSessionId: String,
        captions: List<LiveCaptionRevisions.Caption>,
    ): Boolean {
        // Unpaired or offline saves nothing and reports false.
        val service = try { reach() } catch (failure: Failure) { return false }
        // Chunks of 32, e.g. 70 captions go out as 32, 32 and 6. Chunks already saved stay saved
        // when a later one fails.
        for (batch in captions.chunked(LiveCaptionRevisions.BATCH)) {
            val messages = JSONArray(batch.map { caption ->
                obj(
                    "id" to caption.id,
                    "role" to caption.role,
                    "text" to caption.text,
                    "revision" to caption.revision
                )
            })
            var saved = false
            // Up to 3 attempts per chunk. The first is immediate and each retry waits 500 ms, so
            // at most 1 s of pauses per chunk.
            for (attempt in 0 until 3) {
                if (attempt > 0) delay(500)
                try {
                    val response = service.call(
                        TRANSCRIPT_ROUTE,
                        obj(
                            "sessionId" to sessionId,
                            "liveSessionId" to liveSessionId,
                            "messages" to messages
                        )
                    )
                    // Only a JSON boolean true counts as saved; a missing or non-boolean "success"
                    // is retried like an error.
                    if (response.opt("success") == true) {
                        saved = true
                        break
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) { }
            }
            // Stops at the first chunk that failed all attempts; later chunks are never sent.
            if (!saved) return false
        }
        return true
    }

    private suspend fun hubMessage(
        service: MacService,
        sessionId: String,
        newText: String,
        requestId: String,
        phoneScreen: Boolean,
    ): Reply? {
        val json = try {
            val body = obj(
                "hubId" to sessionId,
                "text" to newText,
                "via" to "voice",
                "requestId" to requestId,
            ).also { body ->
                val params = callParams(phoneScreen)
                // Copies the call parameters (device and, when set, phoneScreen) into the hub
                // message body.
                for (key in params.keys()) body.put(key, params.get(key))
            }
            service.call(HUB_MESSAGE_ROUTE, body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only a not-a-hub answer falls through to the delegation route; anything else surfaces.
            if (notHub(e)) {
                if (noHubs(e)) oneAtATime = true
                return null
            }
            // Any other error reaches run(), whose catch maps it through failure(), so the
            // delegation route is not tried.
            throw e
        }
        oneAtATime = false
        // If the coroutine was cancelled while the call was in flight, this throws
        // CancellationException instead of returning a reply; run() rethrows it unchanged through
        // failure().
        coroutineContext.ensureActive()
        return hubReply(sessionId, json)
    }

    /** Hub announcements: spoken [text], the [items] to acknowledge, and task counts. */
    data class Announcements(
        val text: String,
        val items: List<JSONObject>,
        val working: Int?,
        val needs: Int? = null,
    )

    data class Voice(val sessionId: String, val instruction: String, val input: JSONArray)

    sealed class Failure : Exception() {
        /** What Live Talk says when a delegated task fails. */
        val spoken: String
            get() = when (this) {
                NotPaired -> "Your phone isn't connected to a Mac anymore, so I can't do that there."
                is Offline -> "$mac is offline, so I can't do that there right now."
                is Outdated -> "Update Mireto on $mac to use it from Live Talk."
                is Lost -> "I lost the connection to $mac while it was working, so I can't confirm it finished. It may still finish there; check the chat on your Mac."
                NotAgentChat -> "This chat isn't attached to an Agent, so there's nothing to hand this to."
                is ChatGone -> "This chat is no longer on $mac."
                is TimedOut -> "$mac didn't answer in time."
                Failed -> "The task returned no usable result, so I can't confirm it finished. You can ask me to try again."
            }

        /** The notice shown when Live Talk can't start in a chat on [mac]. */
        fun notice(mac: String): String = when (this) {
            NotPaired -> "Your phone isn't connected to a Mac."
            is Offline -> "$mac is offline. Live Talk in its chats works while it's online."
            NotAgentChat -> "Live Talk works in Agent chats. This chat isn't attached to an Agent."
            is Outdated -> "Update or restart Mireto on $mac to use Live Talk in its chats."
            is Lost -> "Lost the connection to $mac. Please try again."
            is ChatGone -> "This chat is no longer on $mac."
            is TimedOut -> "$mac didn't answer in time. Please try again."
            Failed -> "$mac couldn't start Live Talk in this chat. Please try again."
        }

        data object NotPaired : Failure()

        data class Offline(val mac: String) : Failure()

        data class Outdated(val mac: String) : Failure()

        data class Lost(val mac: String) : Failure()

        data object NotAgentChat : Failure()

        data class ChatGone(val mac: String) : Failure()

        data class TimedOut(val mac: String) : Failure()

        data object Failed : Failure()
    }

    companion object {
        const val ROUTE = "chat_with_ai/live/delegate"
        const val TRANSCRIPT_ROUTE = "chat_with_ai/live/transcript"
        const val PREPARE_ROUTE = "chat_with_ai/live/prepare"
        const val HUB_MESSAGE_ROUTE = "chat_with_ai/hub/message"
        const val ANNOUNCEMENTS_ROUTE = "chat_with_ai/hub/announcements"
        const val CALL_ROUTE = "chat_with_ai/hub/call"
        const val ENTER_ROUTE = "chat_with_ai/hub/enter"
        const val DEVICE = "android"

        /** How long [enter] waits for the Mac, in milliseconds. */
        const val ENTER_LIMIT = 8000L

        /** Most recent caption rows sent with a delegated task. */
        const val MAX_ROWS = 400

        /** Character limit for the request text and for each transcript row. */
        const val MAX_TEXT = 16000

        /** Character limit for the serialized transcript. */
        const val MAX_TRANSCRIPT = 64_000

        /**
         * 1 to 128 ASCII letters, digits, underscores or hyphens.
         */
        private val hubIdPattern = Regex("^[A-Za-z0-9_-]{1,128}$")

        /** The entry the Mac handed back, or `null` when its `hubId` is missing or malformed. */
        fun entry(sessionId: String, json: JSONObject): Entry? {
            val hubId = json.opt("hubId") as? String ?: return null
            if (!hubIdPattern.matches(hubId)) return null
            // Entering the chat's own hub never counts as joining.
            return Entry(hubId, hubId != sessionId && json.opt("joined") == true)
        }

        fun screenParams(phoneScreen: Boolean): JSONObject =
            if (phoneScreen) obj("phoneScreen" to true) else JSONObject()

        /**
         * device is always sent; phoneScreen is sent only when true.
         */
        fun callParams(phoneScreen: Boolean): JSONObject =
            screenParams(phoneScreen).put("device", DEVICE)

        /** Whether [error] means the chat is not a hub on the Mac. */
        fun notHub(error: Throwable): Boolean =
            error is MacHttpException && (error.status == 404 || noHubs(error))

        /** Whether [error] means the Mac does not serve hub routes at all. */
        fun noHubs(error: Throwable): Boolean =
            error is MacHttpException && error.detail in setOf("not_in_companion_api", "param_not_allowed")

        fun oneAtATimeTip(mac: String): String =
            "Update Mireto on $mac to run tasks side by side."

        fun hubReply(sessionId: String, json: JSONObject): Reply {
            val say = (json.opt("say") as? String)?.trim().orEmpty()
            // An empty or missing "say" is a failed task, matching the empty-content rule of the
            // delegation route.
            if (say.isEmpty()) throw Failure.Failed
            return Reply(sessionId, json.opt("action") as? String ?: "task", say)
        }

        fun announcements(json: JSONObject): Announcements {
            // Items without a string taskId and kind are dropped. Only those two fields are kept,
            // so acknowledgements send back exactly them.
            val items = (json.optJSONArray("items")?.objects() ?: emptyList()).mapNotNull { item ->
                val taskId = item.opt("taskId") as? String
                val kind = item.opt("kind") as? String
                if (taskId != null && kind != null) obj("taskId" to taskId, "kind" to kind) else null
            }
            return Announcements(
                (json.opt("text") as? String)?.trim().orEmpty(),
                items,
                (json.opt("working") as? Number)?.toInt(),
                (json.opt("needs") as? Number)?.toInt(),
            )
        }

        fun voice(sessionId: String, json: JSONObject): Voice {
            val instruction = (json.opt("instruction") as? String)?.trim().orEmpty()
            // A missing instruction becomes an empty string and a missing input an empty array, so
            // a bare object still yields a Voice.
            val input = json.optJSONArray("input") ?: JSONArray()
            return Voice(sessionId, instruction, input)
        }

        fun isWorking(raw: String): Boolean {
            val working = setOf("running", "streaming", "submitted", "queued")
            // Locale.ROOT keeps the lowercasing independent of the device language. E.g. "QUEUED"
            // gives "queued" (working), while "in_progress" gives "in-progress", which is not in
            // the set.
            val id = raw.lowercase(Locale.ROOT).replace('_', '-')
            return id in working
        }

        /**
         * The bounded transcript sent with a delegated task: the last [MAX_ROWS] non-empty rows with
         * finite timestamps, each text cut to its last [MAX_TEXT] characters, and the oldest rows
         * dropped until the serialized array fits [MAX_TRANSCRIPT].
         */
        fun transcript(rows: List<LiveCaptionRow>): JSONArray {
            // takeLast runs before filtering, so empty or non-finite rows among the last MAX_ROWS
            // leave fewer than MAX_ROWS rows.
            val prepared = rows
                .takeLast(MAX_ROWS)
                .mapNotNull { row ->
                    val text = row.text.trim()
                    // A row is dropped when its trimmed text is empty or either timestamp is NaN
                    // or infinite; kept timestamps are rounded to the nearest whole value.
                    if (text.isEmpty() || !row.start.isFinite() || !row.end.isFinite()) null else obj(
                        "role" to row.role.raw,
                        "text" to suffix(text, MAX_TEXT),
                        "start_ms" to Math.round(row.start),
                        "end_ms" to Math.round(row.end)
                    )
                }.toMutableList()
            // Drops the oldest row first until the serialized array is at most MAX_TRANSCRIPT
            // characters; the result can be an empty array.
            while (prepared.isNotEmpty() && JSONArray(prepared).toString().length > MAX_TRANSCRIPT) {
                prepared.removeAt(0)
            }
            return JSONArray(prepared)
        }

        /** Maps a call error to the [Failure] the user hears; cancellations and failures pass through. */
        fun failure(error: Throwable, mac: String): Throwable = when {
            // Order matters: the "Chat session not found" detail is checked before the status
            // codes, so a 404 with that detail becomes ChatGone, not Outdated. Any exception that
            // is not a Mac error becomes Offline.
            error is CancellationException || error is Failure -> error
            error is MacHttpException -> when {
                error.detail == "Chat session not found" -> Failure.ChatGone(mac)
                error.status == 409 -> Failure.NotAgentChat
                error.detail in setOf("not_in_companion_api", "param_not_allowed") ||
                    error.status == 404 -> Failure.Outdated(mac)
                else -> Failure.Failed
            }
            error is MacConnectionLost -> Failure.Lost(mac)
            error is MacRemoteFailure || error is MacResponseTooLarge -> Failure.Failed
            else -> Failure.Offline(mac)
        }

        /** The first [limit] characters of [text], without splitting a surrogate pair. */
        internal fun prefix(text: String, limit: Int): String =
            if (text.length <= limit) text else text.substring(
                0,
                (limit - 1).let { if (text[it].isHighSurrogate()) it else limit },
            )

        /** The last [limit] characters of [text], without splitting a surrogate pair. */
        internal fun suffix(text: String, limit: Int): String =
            if (text.length <= limit) text else text.substring(
                text.length - limit + if (text[text.length - limit].isLowSurrogate()) 1 else 0,
            )
    }
}
