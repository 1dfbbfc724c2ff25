package com.mireto.companion.remote

import com.mireto.companion.data.MarkdownBlockCache
import com.mireto.companion.data.MarkdownText
import org.json.JSONObject

/** Where one turn's media show in the chat: the question's own attachments, the
 * reply media placed [before] or [at] a reply part, and what is left for the [end]
 * of the turn. */
data class MacTurnMedia(
    val askImages: List<RemoteMedia> = emptyList(),
    val askFiles: List<RemoteMedia> = emptyList(),
    val showsAskText: Boolean = true,
    val before: Map<Pair<Int, Int>, List<RemoteMedia>> = emptyMap(),
    val at: Map<Pair<Int, Int>, List<RemoteMedia>> = emptyMap(),
    /** Delivery steps whose handed files are shown in their place. */
    val replaced: Set<Pair<Int, Int>> = emptySet(),
    val end: List<RemoteMedia> = emptyList(),
    /** Every reply file that was not already attached to the question. */
    val files: List<RemoteMedia> = emptyList(),
) {
    /** The first playable file, offered only when the answer has no text. */
    fun play(answer: String): RemoteMedia? =
        if (answer.isEmpty()) files.firstOrNull { it.isPlayable } else null

    companion object {

        /**
         * Reply part types whose files lead a turn rather than waiting for a step.
         */
        private val attachmentTypes = setOf("file", "image_url", "audio", "video")

        /** Whether a settled turn has anything to act on. */
        fun hasActions(isLive: Boolean, answer: String, play: RemoteMedia?, files: List<RemoteMedia>, sources: Int): Boolean =
            !isLive && (answer.isNotEmpty() || play != null || files.isNotEmpty() || sources > 0)

        /** A flow_step's tool path. local_api names it in flowParams' "path", other
         * flows in flowName with "--" standing for "/"; leading slashes and "api/"
         * are dropped. */
        fun toolPath(part: JSONObject): String {
            val name = valueString(part.opt("flowName")).orEmpty()
            val raw = part.opt("flowParams")
            // flowParams may come as a JSON string or an object; an unparsable string leaves
            // params null and a local_api path empty.
            val params = (raw as? String)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: (raw as? JSONObject)
            val path = if (name == "local_api") {
                valueString(params?.opt("path")).orEmpty()
            } else name.replace("--", "/")
            // For example, "/api/delivery|files" gives "delivery/files", and flowName
            // "delivery--files" gives the same.
            return path.trim().trimStart('/').let { if (it.startsWith("api/")) it.drop(4) else it }
                .replace("|", "/")
        }

        /** A delivery step that did not fail and hands over files. */
        fun handsFiles(part: JSONObject): Boolean =
            toolPath(part).startsWith("delivery/") &&
                valueString(part.opt("flowRunStatus")) != "failed" &&
                RemoteMedia.handedOver(part).isNotEmpty()

        fun isAgentCall(part: JSONObject): Boolean =
            valueString(part.opt("flowName")) == "live_agent_call" &&
                valueText(part.optJSONObject("liveAgent")?.opt("sessionId")) != null

        /**
         * Parts that draw as their own card or widget are not plain steps and keep their files out
         * of the replaced path.
         */
        private fun isStep(part: JSONObject): Boolean =
            MacTaskHub.route(part) == null &&
                !isAgentCall(part) &&
                DeliveryCard.card(part) == null &&
                LiveWidget.widget(part) == null &&
                WeatherReport.report(part) == null

        /** Whether the part shows in the reply body. */
        private fun inBody(part: Any?): Boolean {
            val obj = part as? JSONObject
            return when (partType(part)) {
                "thinking" -> true
                "stopped_by_user", "un_login", "buy_vip", "error" -> true
                "flow_step" -> obj?.optBoolean("hide", false) != true
                "text" -> !valueString(obj?.opt("text")).isNullOrBlank()
                else -> false
            }
        }

        /**
         * Replies and parts are walked in chat order; seenImage and seenText only hold what came
         * earlier, so placement depends on that order.
         */
        fun plan(turn: RemoteTurn, imageSources: (String) -> List<String> = Companion::markdownImages): MacTurnMedia {
            val ask = turn.ask
            val allAsk = RemoteMedia.unique(ask?.parts.orEmpty().flatMap { RemoteMedia.files(it) })
            val askText = turn.ask?.let { AskContext.askText(it) }.orEmpty()
            // The placeholder "Sent with attachments" is hidden once the question has attachments;
            // any other text, or that text with none, still shows.
            val showsAskText = askText.isNotEmpty() && (askText != "Sent with attachments" || allAsk.isEmpty())
            val askURLs = allAsk.map { it.url }.toSet()
            // Maps each reply index to its turn, so several replies can share one lead.
            val turnOf = RemoteTurn.messages(turn.replies)

            val seenText = hashSetOf<String>()   // images the prose states
            val seenImage = hashSetOf<String>()  // urls shown as tiles or handed over
            val lead = hashSetOf<Int>()          // turns whose first body part was reached
            val before = mutableMapOf<Pair<Int, Int>, List<RemoteMedia>>()
            val at = mutableMapOf<Pair<Int, Int>, List<RemoteMedia>>()
            val replaced = hashSetOf<Pair<Int, Int>>()

            for ((r, message) in turn.replies.withIndex()) {
                for ((p, part) in message.parts.withIndex()) {
                    if (!inBody(part)) continue
                    val key = r to p
                    // The first body part of a turn leads with the attachments of all its replies, once.
                    val turnIndex = turnOf[r]
                    // add() is true only on the first body part of each turnOf group, so a group's
                    // attachments lead exactly once, keyed to that part.
                    if (lead.add(turnIndex)) {
                        val order = turn.replies.indices.filter { turnOf[it] == turnIndex }
                        val handed = order.flatMap { turn.replies[it].parts }.filter { attachmentTypes.contains(partType(it)) }
                        val files = RemoteMedia.unique(handed.flatMap { RemoteMedia.files(it) })
                            .filterNot { askURLs.contains(it.url) || seenImage.contains(it.url) }
                        if (files.isNotEmpty()) { seenImage.addAll(files.map { it.url }); before[key] = files }
                    }
                    val obj = part as JSONObject
                    if (partType(obj) == "flow_step" && handsFiles(obj) && isStep(obj) && !ToolRuns.isRoutine(obj)) {
                        // Files already led or handed earlier, or attached to the question, are
                        // dropped, so each url is placed at most once. The step counts as replaced
                        // even when nothing is left to show.
                        val handed = RemoteMedia.unique(RemoteMedia.handedOver(obj)).filter { !seenImage.contains(it.url) && !askURLs.contains(it.url) }
                        seenImage.addAll(handed.map { it.url }); replaced.add(key)
                        // Only prose reached before this step is checked. A visual it already drew
                        // gets no tile, yet stays in seenImage, so it never falls to end.
                        val tiles = handed.filterNot { it.isVisual && seenText.contains(it.path) }
                        if (tiles.isNotEmpty()) at[key] = tiles
                    } else if (partType(obj) == "flow_step" && isAgentCall(obj)) {
                        // Agent call files show at the call itself.
                        val handed = RemoteMedia.unique(RemoteMedia.handedOver(obj)).filter { !seenImage.contains(it.url) && !askURLs.contains(it.url) }
                        seenImage.addAll(handed.map { it.url })
                        if (handed.isNotEmpty()) at[key] = handed
                    } else if (partType(obj) == "text") {
                        val text = valueString(obj.opt("text")).orEmpty()
                        // Sources go through RemoteMedia.markdown so their path compares the same
                        // way as a media path.
                        imageSources(text).forEach { seenText.add(RemoteMedia.markdown("", it).path) }
                    }
                }
            }

            val allReply = RemoteMedia.unique(turn.replies.flatMap { it.parts }.flatMap { RemoteMedia.files(it) })
            // Everything the replies carry, minus the question's own attachments.
            val files = allReply.filterNot { askURLs.contains(it.url) }
            // What is neither placed in the replies nor drawn by their prose.
            val end = files.filterNot { seenImage.contains(it.url) }
                .filterNot { it.isVisual && seenText.contains(it.path) }
            return MacTurnMedia(
                allAsk.filter { it.isVisual }, allAsk.filterNot { it.isVisual }, showsAskText, before, at, replaced, end, files,
            )
        }

        fun markdownImages(text: String): List<String> =
            imageBlocks(text).flatMap { block -> block.images.map { image -> image.source } }

        /** The renderer's own markdown blocks that open with images. */
        private fun imageBlocks(text: String): List<MarkdownText.Block.Images> =
            MarkdownBlockCache.shared.blocks(text, false).mapNotNull { it.unnested.first as? MarkdownText.Block.Images }

        fun aheadImages(turn: RemoteTurn, message: RemoteMessage, endsTurn: Boolean, plan: MacTurnMedia = MacTurnMedia.plan(turn)): List<AheadImage> {
            // Takes four before keeping images, so [video, img, img, img, img] yields three.
            fun four(list: List<RemoteMedia>): List<AheadImage.Mac> = list.take(4).filter { it.isImage }.map { AheadImage.Mac(it) }
            fun row(list: List<RemoteMedia>?): List<AheadImage.Mac> = four((list ?: emptyList()).filter { it.isVisual })
            // A user bubble shows only the question's images.
            if (message.isUser) return plan.askImages.filter { it.isImage }.map { AheadImage.Mac(it) }
            // Compared by identity; if the message is not among the replies, r is -1, no key
            // matches, and only markdown images and end remain.
            val r = turn.replies.indexOfFirst { it === message }
            val out = ArrayList<AheadImage>()
            message.parts.forEachIndexed { p, part ->
                val key = r to p
                out.addAll(row(plan.before[key]))
                // Replaced steps show their handed tiles; text shows its own markdown images.
                when {
                    // Handed tiles replace the step, even when the part is text.
                    key in plan.replaced -> out.addAll(row(plan.at[key]))
                    partType(part) == "text" -> {
                        val text = valueString((part as JSONObject).opt("text")).orEmpty()
                        imageBlocks(text).forEach { block ->
                            out.addAll(four(block.images.map { RemoteMedia.markdown(it.alt, it.source) }))
                        }
                    }
                    else -> out.addAll(row(plan.at[key]))
                }
            }
            // Leftovers belong under the turn's last bubble only.
            if (endsTurn) out.addAll(row(plan.end))
            return out
        }

        /** Every visual of the turns in chat order, deduped. */
        fun viewerImages(turns: List<RemoteTurn>, plan: (RemoteTurn) -> MacTurnMedia = { MacTurnMedia.plan(it) }): List<RemoteMedia> {
            val out = ArrayList<RemoteMedia>()
            for (turn in turns) {
                val media = plan(turn)
                out.addAll(media.askImages)
                for ((r, message) in turn.replies.withIndex()) {
                    for ((p, part) in message.parts.withIndex()) {
                        val key = r to p
                        media.before[key]?.let { out.addAll(it.filter { file -> file.isVisual }) }
                        when {
                            key in media.replaced -> media.at[key]?.let { out.addAll(it.filter { file -> file.isVisual }) }
                            partType(part) == "text" -> {
                                val images = valueString((part as JSONObject).opt("text")).orEmpty()
                                    .let(::imageBlocks).flatMap { block -> block.images.map { RemoteMedia.markdown(it.alt, it.source) } }
                                out.addAll(images)
                            }
                            else -> media.at[key]?.let { out.addAll(it.filter { file -> file.isVisual }) }
                        }
                    }
                }
                out.addAll(media.end.filter { it.isVisual })
            }
            // A url shown in several turns appears once, at its first place.
            return RemoteMedia.unique(out)
        }
    }
}
