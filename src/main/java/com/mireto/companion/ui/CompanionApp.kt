/*
 * Draws the top bar for the chat and remote pages: a sidebar button, a tappable title that opens a
 * model picker or an agent menu, and page-specific actions on the right. The title and subtitle
 * come from one of three cases, checked in order: remote page, agents mode (`model.homeOnMac`), or
 * ordinary model chat. On the remote chat page with a live session, the whole bar is replaced by
 * MacChatHeader. Menu flags and the chat chosen for renaming or deleting are local remembered
 * state. The rename and delete states are passed to pageHeaderMenu and read by ChatDialogs, which
 * is composed after the row.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile
import com.mireto.companion.data.LiveVoices
import com.mireto.companion.remote.HomeMac
import com.mireto.companion.theme.LocalCrystal

@Composable
internal fun PageHeader(model: AppModel) {
    val c = LocalCrystal.current
    val context = LocalContext.current
    // True for both "remote" and "remotechat". It disables the title button, hides its arrow and
    // drops its spoken label.
    val isRemote = setOf(
        "remote", "remotechat"
    ).contains(model.page)
    val focusManager = LocalFocusManager.current
    // Each flag is remembered across recompositions and is true only while its menu is open.
    val optionsOpen = remember { mutableStateOf(false) }
    val agentMenuOpen = remember { mutableStateOf(false) }
    val voiceMenuOpen = remember { mutableStateOf(false) }
    // Holds the chat targeted by a rename or delete. Null means that dialog is not shown.
    val renaming = remember { mutableStateOf<ChatFile?>(null) }
    val deleting = remember { mutableStateOf<ChatFile?>(null) }
    // The same source goes to the row's actionSheetSource modifier and to ChatDialogs.
    val input = rememberActionSheetSource()

    // The remembered states above are declared before this branch, so they exist on every path. If
    // "remotechat" has no session, the let does not run and the normal header draws with the
    // "Remote" title.
    if (model.page == "remotechat") {
        model.remoteSession?.let { session ->
            MacChatHeader(model, session)
            return
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .actionSheetSource(input)
            .background(c.background)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Action(
            IosGlyphs.sidebar,
            "Open sidebar",
            { model.sidebar = true },
        )

        val isAgents = model.homeOnMac
        // The remote case wins over agents mode. Example: agents mode with no chosen agent while
        // agents are loading shows "Loading agents…".
        val title = when {
            isRemote -> L("Remote")
            isAgents -> model.chosenAgent?.title
                ?: L(if (model.loadingAgents) "Loading agents\u2026" else "Agents")
            else -> model.modelTitle
        }
        val subtitle = when {
            isRemote -> L(model.macStatus)
            // When the Mac is offline the subtitle is empty, so the subtitle Text is skipped and
            // the spoken label leaves out the model.
            isAgents -> if (model.macOnline) HomeMac.modelLine(model.homeModel) else ""
            else -> model.sourceTitle
        }
        // Spoken label for the title button.
        val status = if (isAgents) {
            if (subtitle.isEmpty())
                "Agent: $title"
            else "Agent: $title, model: $subtitle"
        } else {
            "Model: $title, $subtitle"
        }
        // With fill = false the title can shrink but does not stretch. The Spacer further down
        // takes the free width and pushes the actions to the right edge.
        Box(Modifier.weight(1f, fill = false), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(
                        enabled = !isRemote,
                        role = Role.Button,
                        onClickLabel = if (isAgents) "Choose an agent or its model" else "Choose a model",
                    ) {
                        // Focus is cleared before a picker opens, so no text field keeps focus
                        // behind it. Agents mode opens the local menu; otherwise the model flag is
                        // set.
                        focusManager.clearFocus()
                        if (isAgents) agentMenuOpen.value = true else model.modelPicker = true
                    }
                    .then(
                        if (isRemote) Modifier
                        else Modifier.semantics {
                            this.contentDescription = status
                        },
                    )
                    .padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weighting the title lets it ellipsize while the arrow icon stays visible
                    // beside it.
                    Text(
                        title,
                        modifier = Modifier.weight(1f, fill = false),
                        color = c.text, fontSize = 17.sp,
                        fontWeight = FontWeight.Medium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (!isRemote) {
                        Spacer(Modifier.width(5.dp))
                        Icon(
                            Icons.Outlined.KeyboardArrowDown, null,
                            Modifier.size(15.dp), c.secondary,
                        )
                    }
                }
                if (subtitle.isNotEmpty()) {
                    Text(
                        subtitle,
                        color = c.secondary, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The agent menu sits in the same Box as the title, so it is placed relative to the
            // title button.
            if (isAgents) {
                HomeAgentMenu(
                    model, agentMenuOpen.value,
                ) { agentMenuOpen.value = false }
            }
        }

        Spacer(Modifier.weight(1f))

        // Reading `model.active` once into a local lets the null check below apply to later uses,
        // including the menu lambdas.
        val active = model.active
        if (model.page == "chat" && active != null) {
            // While voice is active for this chat, the voice picker takes the place of the New
            // chat button.
            if (model.voice.isActive(active.chat.id)) {
                Box(contentAlignment = Alignment.TopStart) {
                    Action(
                        IosGlyphs.speakerWave2,
                        "Voice, ${LiveVoices.title(model.liveVoice)}",
                        { voiceMenuOpen.value = true },
                        size = 28.dp,
                    )
                    IosMenu(
                        voiceMenuOpen.value,
                        onDismissRequest = { voiceMenuOpen.value = false },
                    ) {
                        IosMenuHeader("Changes apply to your next voice chat.")
                        // Every voice is listed. The current one is checked, and the others keep
                        // an empty check space so labels line up.
                        LiveVoices.all.forEach { voice ->
                            IosMenuItem(
                                LiveVoices.title(voice),
                                onClick = {
                                    model.selectLiveVoice(voice)
                                    voiceMenuOpen.value = false
                                },
                                checked = model.liveVoice == voice,
                                reservesCheck = true,
                            )
                        }
                    }
                }
            } else {
                Action(
                    IosGlyphs.squareAndPencil, "New chat", model::newChat,
                )
            }

            // The Box anchors the options menu to the ellipsis button.
            Box(contentAlignment = Alignment.TopStart) {
                Action(
                    IosGlyphs.ellipsis, "Chat options",
                    { optionsOpen.value = true },
                )
                IosMenu(
                    optionsOpen.value,
                    onDismissRequest = { optionsOpen.value = false },
                ) {
                    // Each item closes the menu before setting its dialog state, so the menu and
                    // the dialog are never shown together.
                    // The Markdown is built from the chat at tap time.
                    IosMenuItem(
                        L("Copy as Markdown"),
                        icon = IosGlyphs.squareAndArrowUp,
                        onClick = {
                            optionsOpen.value = false
                            copyToClipboard(chatMarkdown(active), context)
                        },
                    )
                    // Share, Find in Chat, Rename, Pin and Delete.
                    pageHeaderMenu(active, context, model, optionsOpen, renaming, deleting)
                }
            }
        } else if (isRemote && model.remoteStop == null) {
            // On the remote pages with no `remoteStop` set, New chat is the only action on the
            // right.
            Action(
                IosGlyphs.squareAndPencil, "New chat", model::newChat,
            )
        }
    }

    // The dialogs are composed outside the row so they don't take its layout. Each dismiss
    // callback resets its state to null, which hides that dialog.
    ChatDialogs(
        model,
        renaming.value,
        { renaming.value = null },
        deleting.value,
        input,
        { deleting.value = null },
    )
}
