package com.mireto.companion.voice.live

import com.mireto.companion.data.AttachmentPayload
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudToolOutput
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.ToolCall
import com.mireto.companion.data.WireDelta
import com.mireto.companion.data.WireRoute
import org.json.JSONObject

/**
 * What a voice call needs from the hub besides talking to the task
 * model: credentials, turn contexts, streaming, tools and storage.
 */
interface VoiceTaskHub {
    /** The current cloud credentials, if any. */
    suspend fun cloudCredentials(): CloudCredentials?

    /**
     * What a turn with [choice] is sent with: route, model, system
     * prompt, tools and credentials.
     */
    suspend fun turnContext(choice: ModelChoice): VoiceTurnContext

    /** Sends one wire request, streaming its deltas to [onDelta]. */
    suspend fun stream(route: WireRoute, body: JSONObject, onDelta: (WireDelta) -> Unit)

    /** Whether [choice] can read pictures; true by default. */
    fun sees(choice: ModelChoice): Boolean = true

    /** Saves the image [data] under [id]. */
    suspend fun saveImage(id: String, data: ByteArray)

    /** Runs one tool call with [credentials]. */
    suspend fun runTool(call: ToolCall, credentials: CloudCredentials): CloudToolOutput

    /** The attachment payloads [messages] need for [choice]. */
    suspend fun attachmentPayloads(
        messages: List<PhoneMessage>,
        choice: ModelChoice,
    ): Map<String, AttachmentPayload>

    /** Notes that the account has run out of points. */
    fun noteOutOfPoints()
}
