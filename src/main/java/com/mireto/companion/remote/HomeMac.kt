package com.mireto.companion.remote

import com.mireto.companion.data.ChatTitles
import com.mireto.companion.data.PreparedAttachment
import com.mireto.companion.protocol.Pairing

/* The decisions the Android home makes about which Mac — or this phone — a
 * chat runs on, kept free of the interface so they can be reasoned about without
 * rendering anything. */
object HomeMac {
    /* Where a chat runs, and which paired Macs it could run on. This phone always
     * heads the list, followed by every paired Mac. */
    fun runsOnPlaces(
        onMac: Boolean,
        current: String?,
        macName: String,
        pairings: List<Pairing>,
        presence: Presence,
    ): List<RunsOnPlace> {
        // The phone entry is current exactly when the chat is not on a Mac.
        val places = mutableListOf(
            RunsOnPlace(
                pairingId = null,
                name = "This Android",
                detail = "Mireto Cloud \u00b7 works anywhere",
                presence = null,
                selected = !onMac,
            ),
        )
        for (pairing in pairings) {
            // Only the pairing whose id matches current gets the live presence. Every other paired
            // Mac shows "Not connected" and OFFLINE whatever presence says.
            val thisMac = pairing.pairingId == current
            places.add(
                RunsOnPlace(
                    pairingId = pairing.pairingId,
                    name = if (thisMac) macName else (pairing.macName ?: "Mac"),
                    detail = when {
                        !thisMac -> "Not connected"
                        presence == Presence.ONLINE -> "Online \u00b7 your Mac's apps and files"
                        else -> presence.label
                    },
                    presence = if (thisMac) presence else Presence.OFFLINE,
                    selected = onMac && thisMac,
                ),
            )
        }
        return places
    }

    /** Why the selected Mac can't take a chat right now, in words. Null while
     *  there is nothing to explain. */
    fun notice(presence: Presence, stopped: Boolean = false): MacNotice? {
        // A stopped Mac outranks every presence, including ONLINE.
        if (stopped) {
            return MacNotice(
                title = "%@ isn't taking chats",
                message = "Open Remote to see why, or run this chat on this Android.",
                blocked = true,
            )
        }
        return when (presence) {
            // Connecting is treated like online: no notice is shown while the link may still come
            // up.
            Presence.ONLINE, Presence.CONNECTING -> null
            Presence.OFFLINE -> MacNotice(
                title = "%@ is offline",
                message = "Sending resumes when your Mac is back online, or run this chat on this Android.",
                blocked = false,
            )
            Presence.BLOCKED -> MacNotice(
                title = "%@ can't start chats",
                message = "Device access for this Mac is blocked on your Mireto account. " +
                        "Open Mireto on the Mac to fix it, or run this chat on this Android.",
                blocked = true,
            )
        }
    }

    /** The field's placeholder and whether it names the Mac (`%@`), for the
     *  current presence. [hasAgent] is whether any agent is offered;
     *  [loadingAgents] is whether the agent list is still being fetched. */
    fun placeholder(
        presence: Presence,
        hasAgent: Boolean,
        loadingAgents: Boolean,
        stopped: Boolean = false,
    ): Pair<String, Boolean> {
        // Stopped outranks presence here as well. The Boolean is true whenever the text holds %@
        // for the Mac's name.
        if (stopped) return "%@ isn't taking chats" to true
        return when (presence) {
            // Only the ONLINE wording with an agent, or while agents load, leaves out the Mac's
            // name.
            Presence.ONLINE -> when {
                hasAgent -> "What should your Mac do?" to false
                loadingAgents -> "Loading agents…" to false
                else -> "No agents found on %@" to true
            }
            Presence.CONNECTING -> "Connecting to %@…" to true
            Presence.OFFLINE -> "%@ is offline" to true
            Presence.BLOCKED -> "%@ can't start chats" to true
        }
    }

    /**
     * Saves the prepared files, then opens a session on the Mac titled after the
     * message, or after the first file's name when the message gives no title.
     * Returns the new chat together with the saved files.
     */
    suspend fun start(
        service: MacService,
        id: String,
        agent: RemoteAgent,
        text: String,
        files: List<PreparedAttachment>,
        project: String?,
        each: () -> Unit = {},
    ): Pair<RemoteChat, List<Any>> {
        // Files are saved before the session is created. If saving throws, no session is opened.
        val content = RemoteSession.save(service, files, id, each)
        // When the message gives no title, the first file's name is cut to 60 characters. With
        // neither, the title is empty.
        val title = ChatTitles.macTitle(text)
            .ifEmpty { files.firstOrNull()?.attachment?.name?.take(60).orEmpty() }
        val chat = service.createSession(id, agent, title, project)
        return chat to content
    }

    /**
     * Whether the draft may be typed into: not while a chat is starting or the
     * Mac has stopped taking chats, and only while the Mac is online or
     * connecting.
     */
    fun takesTyping(
        presence: Presence,
        starting: Boolean,
        stopped: Boolean = false,
    ): Boolean =
        !stopped && !starting && (presence == Presence.ONLINE || presence == Presence.CONNECTING)

    /** The agent with the given key, else the first one offered. */
    fun agent(agents: List<RemoteAgent>, key: String?): RemoteAgent? =
        agents.firstOrNull { it.key == key } ?: agents.firstOrNull()

    /** The model's title, followed by the reasoning level when there is one.
     *  Empty without a model. */
    fun modelLine(state: CurrentModel?): String {
        // With no state or no model, the line is empty even if a reasoning level is set.
        val title = state?.model?.title ?: return ""
        // For example, model "M" with reasoning "High" gives "M · High".
        return state.reasoning?.shownTitle?.let { "$title \u00b7 $it" } ?: title
    }

    /** For the picker's footnote: the provider and reasoning level. Null when
     *  the Mac said nothing worth adding. */
    fun modelDetail(state: CurrentModel): String? {
        // Provider "P" alone gives "P". With neither provider nor reasoning, the joined string is
        // empty and becomes null.
        return listOfNotNull(state.provider?.title, state.reasoning?.shownTitle)
            .joinToString(" \u00b7 ")
            .ifEmpty { null }
    }

    /** Whether a chat runs on the paired Mac rather than on this phone. */
    fun runsOnMac(onPhone: Boolean, paired: Boolean): Boolean = paired && !onPhone
}
