package com.mireto.companion.voice.live

import com.mireto.companion.data.Attachment
import com.mireto.companion.data.AttachmentPayload
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.WireBodies
import com.mireto.companion.data.WireDelta
import com.mireto.companion.data.WireInput
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Looks once at what the user is sharing from their phone, screen or
 * camera, and has a model describe it against the user's request, so
 * the tool model can read that description.
 */
object ScreenLook {
    /**
     * Shared by the attachment and its payload; the bytes are labelled JPEG without being checked.
     */
    const val MIME_TYPE = "image/jpeg"

    /** The attachment that carries the screenshot or camera frame. */
    fun attachment(
        taskId: String,
        byteCount: Int,
        source: LiveCallSharing = LiveCallSharing.screen,
    ) =
        Attachment(
            "${source.name}-$taskId",
            "image",
            if (source == LiveCallSharing.camera) "Phone Camera.jpg" else "Phone Screen.jpg",
            MIME_TYPE,
            byteCount,
        )

    /**
     * Standard Base64 as one string, without line breaks.
     */
    fun payload(screen: ByteArray): AttachmentPayload =
        AttachmentPayload.Image(MIME_TYPE, Base64.getEncoder().encodeToString(screen))

    /** [request] with a note that the shared screen or camera image is attached. */
    fun attached(request: String, source: LiveCallSharing = LiveCallSharing.screen): String =
        request +
            when (source) {
                LiveCallSharing.screen ->
                    "\n\n(Attached: the user's Android phone screen as they asked this. They are sharing their screen with you.)"

                LiveCallSharing.camera ->
                    "\n\n(Attached: what the user's Android phone camera saw as they asked this. They are sharing their camera with you.)"
            }

    /** [request] followed by the description [seen] of the shared screen or camera. */
    fun described(request: String, seen: String, source: LiveCallSharing = LiveCallSharing.screen): String =
        request +
            when (source) {
                LiveCallSharing.screen ->
                    "\n\n[The user is sharing their Android phone screen. What was on it as they asked this, as the phone described it:]\n"

                LiveCallSharing.camera ->
                    "\n\n[The user is sharing their Android phone camera. What it saw as they asked this, as the phone described it:]\n"
            } +
            seen

    /** [request] with a note that the shared screen or camera couldn't be read. */
    fun unseen(request: String, source: LiveCallSharing = LiveCallSharing.screen): String =
        request +
            when (source) {
                LiveCallSharing.screen ->
                    "\n\n[The user is sharing their Android phone screen, but it couldn't be read this time.]"

                LiveCallSharing.camera ->
                    "\n\n[The user is sharing their Android phone camera, but what it saw couldn't be read this time.]"
            }

    /**
     * The prompt keeps the reader to describing, capped at 200 words, so the tool model gets what
     * was seen rather than an answer.
     */
    fun system(source: LiveCallSharing = LiveCallSharing.screen): String =
        when (source) {
            LiveCallSharing.screen ->
                "You look at a screenshot of the user's Android phone screen for an assistant that can't see it. " +
                    "Describe what on the screen matters for the user's request: the app, what it shows, and the text, numbers or controls the request needs, " +
                    "quoted exactly. Don't answer or act on the request. At most 200 words, plain text."

            LiveCallSharing.camera ->
                "You look at a photo from the user's Android phone camera, which they point at something, for an assistant that can't see it. " +
                    "Describe what in it matters for the user's request: what the camera points at, the objects, people and place, and any text or numbers the request needs, " +
                    "quoted exactly. Don't answer or act on the request. At most 200 words, plain text."
        }

    /** [choice] when it can see pictures, otherwise the default model choice. */
    fun reader(choice: ModelChoice, sees: Boolean): ModelChoice = if (sees) choice else ModelChoice()

    /**
     * What was on the [screen] the user is sharing, as [source] sees it,
     * as the [choice] model (or the default one when it can't see
     * pictures) describes it against [request]. Null when the turn
     * context or the stream fails, or the answer is empty.
     */
    suspend fun describe(
        screen: ByteArray,
        source: LiveCallSharing,
        request: String,
        hub: VoiceTaskHub,
        choice: ModelChoice,
    ): String? {
        val story = StringBuilder()
        // The turn is built for the reader, so a model that can't see pictures is swapped for the
        // default choice before route and model are picked.
        val reader = reader(choice, hub.sees(choice))

        // Cancellation is rethrown so the caller's coroutine stops; any other failure to build a
        // turn only means nothing was seen.
        val turn =
            try {
                hub.turnContext(reader)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                return null
            }
        // A fresh id for each look, so this attachment can't collide with another; the same id
        // keys its bytes in the payload map.
        val image = UUID.randomUUID().toString().lowercase()
        val attachment = attachment(image, screen.size, source)

        val input =
            WireInput(
                model = turn.model,
                system = system(source),
                messages =
                    listOf(
                        PhoneMessage(
                            role = "user",
                            text = "The user's request: $request",
                            attachments = listOf(attachment),
                        ),
                    ),
                tools = emptyList(),
                payloads = mapOf(attachment.id to payload(screen)),
                maxOutputTokens = turn.maxOutputTokens,
                streamUsage = turn.streamUsage,
                reasoningContent = turn.reasoningContent,
            )

        // Deltas are appended in arrival order; a failure mid-stream drops the text received so
        // far rather than returning it.
        try {
            hub.stream(turn.route, WireBodies.body(turn.route.format, input)) { story.append(it.text) }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            return null
        }
        // A stream that returns normally after the call was cancelled would otherwise hand back
        // partial text; this throws instead.
        currentCoroutineContext().ensureActive()
        // Whitespace-only answers count as empty and give null, just as a failure does.
        return story.toString().trim().ifEmpty { null }
    }
}
