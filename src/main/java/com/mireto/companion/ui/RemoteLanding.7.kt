/*
 * Renders the composer for starting a new chat in a project. It has a multi-line text field, an
 * agent picker with a dropdown menu, and one trailing action. Draft text is saved per projectId.
 * Menu and focus flags are remembered booleans that are read and written only through the small
 * accessor helpers. Input is enabled only while macOnline is true, an agent is chosen and
 * macStarting is false, and a LaunchedEffect drops focus whenever that condition turns false.
 * Sending trims the draft, clears the field and then passes the text and projectId to
 * AppModel.sendChat.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.RemoteAgent
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors

/**
 * Reading state.value inside composition subscribes the caller, so a later write through the
 * matching setter triggers recomposition.
 */
private fun chatText(state: MutableState<String>): String = state.value

private fun setChatText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isInputFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setInputFocused(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

@Composable
internal fun StartChatComposer(
    model: AppModel,
    projectId: String,
    projectName: String,
    modifier: Modifier,
) {
    val c = LocalCrystal.current
    val focus = LocalFocusManager.current
    // Because projectId is the key, switching projects starts from an empty draft, while the draft
    // for the same project survives configuration changes and saved-state restoration.
    val text = rememberSaveable(projectId) { mutableStateOf("") }
    // menuOpen and inputFocused are not saveable, so they return to false after the activity is
    // recreated.
    val menuOpen = remember { mutableStateOf(false) }
    val inputFocused = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val agent = model.chosenAgent
    val macStarting = model.macStarting
    // Example: with macOnline true, macStarting false and no chosen agent, inputEnabled is false,
    // so the field, the tap-to-focus column and the send button are all disabled.
    val inputEnabled = model.macOnline && agent != null && !macStarting
    val placeholder = if (!model.macOnline) {
        L("%@ is offline").fill(model.macName)
    } else {
        L("New chat in %@").fill(projectName)
    }
    // The spoken description always uses the project name, even when the visible placeholder says
    // the Mac is offline.
    val inputContentDescription = L("New chat in %@").fill(projectName)

    // The effect is keyed on inputEnabled, so it reruns only when that flag flips. Focus is
    // cleared only if the field holds it, which dismisses the keyboard when input becomes
    // disabled.
    LaunchedEffect(inputEnabled) {
        if (!inputEnabled && isInputFocused(inputFocused)) focus.clearFocus()
    }

    val composerShape = RoundedCornerShape(24.dp)
    // The whole rounded card is tappable without a ripple and forwards the tap to the text field.
    // runCatching absorbs the exception requestFocus throws when the requester is not attached to
    // a node.
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (model.macOnline) 1f else 0.55f)
            .clip(composerShape)
            .background(c.raised)
            .border(1.dp, LocalMarkdownColors.current.strokeStrong, composerShape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = inputEnabled,
                onClick = { runCatching { focusRequester.requestFocus() } },
            )
            .padding(4.dp),
    ) {
        // The field grows up to 6 lines from a 48dp minimum. onFocusChanged keeps inputFocused
        // current for the LaunchedEffect above.
        BasicTextField(
            value = chatText(text),
            onValueChange = { setChatText(text, it) },
            enabled = inputEnabled,
            textStyle = TextStyle(color = c.text, fontSize = 16.sp),
            cursorBrush = SolidColor(c.text),
            maxLines = 6,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .heightIn(min = 48.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { setInputFocused(inputFocused, it.isFocused) }
                .semantics { contentDescription = inputContentDescription },
            decorationBox = { inner ->
                Box(
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier.heightIn(min = 24.dp),
                ) {
                    // The placeholder is hidden as soon as any character is typed, including
                    // whitespace, because this checks isEmpty rather than isBlank.
                    if (chatText(text).isEmpty()) {
                        Text(placeholder, color = ios.faint, fontSize = 16.sp)
                    }
                    inner()
                }
            },
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp),
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                // The description reads "none" when no agent is chosen, while the visible label
                // falls back to "Agent".
                val agentContentDescription = L("Agent, %@").fill(agent?.title ?: L("none"))
                // The picker opens whenever agents exist and the Mac is not starting, even while
                // macOnline is false.
                PressButton(
                    onClick = { setMenuOpen(menuOpen, true) },
                    enabled = model.agents.isNotEmpty() && !macStarting,
                    pressedAlpha = 0.5f,
                    modifier = Modifier
                        .height(44.dp)
                        .semantics { contentDescription = agentContentDescription },
                ) {
                    // clearAndSetSemantics drops the inner label's semantics so accessibility
                    // services announce only the button's agent description.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        modifier = Modifier
                            .clearAndSetSemantics { }
                            .height(32.dp)
                            .clip(CircleShape)
                            .border(1.dp, LocalMarkdownColors.current.strokeStrong, CircleShape)
                            .padding(start = 12.dp, end = 10.dp),
                    ) {
                        Text(
                            text = agent?.title ?: L("Agent"),
                            color = c.text,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                        Icon(
                            IosGlyphs.chevronDownCompact,
                            contentDescription = null,
                            tint = c.secondary,
                            modifier = Modifier.size(13.dp, 8.dp),
                        )
                    }
                }
                // The menu sits in the same TopStart box as the picker button so it is anchored to
                // that button.
                IosMenu(
                    expanded = isMenuOpen(menuOpen),
                    onDismissRequest = { setMenuOpen(menuOpen, false) },
                ) {
                    menuContent(model, agent, menuOpen)
                }
            }
            // The weighted spacer pushes the trailing action to the end of the row.
            Spacer(Modifier.weight(1f))
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(44.dp),
            ) {
                // The branches are checked in order. Example: while macStarting is true, the
                // spinner shows whatever the text is. Text "  " with canTalkOnMac true shows the
                // voice button, and with canTalkOnMac false it shows a disabled send button.
                when {
                    macStarting -> IosSpinner(color = c.text)
                    // Focus is cleared before live talk starts so the keyboard is dismissed.
                    text.value.isBlank() && model.canTalkOnMac -> VoiceButton(
                        label = L("Talk to %@").fill(VoiceCallStatus.name),
                        onClick = {
                            focus.clearFocus()
                            model.startLiveTalk(projectId)
                        },
                    )
                    else -> PressButton(
                        onClick = { sendChat(model, projectId, text) },
                        enabled = inputEnabled && chatText(text).isNotBlank(),
                        pressedAlpha = 0.35f,
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(c.primary),
                    ) {
                        // The icon carries the "Send message" label as the button's accessible
                        // name.
                        Icon(
                            Icons.Outlined.ArrowUpward,
                            L("Send message"),
                            tint = c.onPrimary,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * With no agents, this shows one disabled "No agents" item. Otherwise it adds an item per agent,
 * checked when its title equals the current agent's title, so agents sharing a title are all
 * checked. Choosing an item selects that agent by title and closes the menu.
 */
@Composable
private fun ColumnScope.menuContent(
    model: AppModel,
    current: RemoteAgent?,
    menuOpen: MutableState<Boolean>,
) {
    if (model.agents.isEmpty()) IosMenuItem(L("No agents"), onClick = {}, enabled = false)
    for (a in model.agents) {
        IosMenuItem(a.title, checked = a.title == current?.title, onClick = {
            model.selectAgent(a.title)
            setMenuOpen(menuOpen, false)
        })
    }
}

/**
 * Example: a draft of "  hi \n" sends "hi", and a whitespace-only draft returns without clearing
 * the field or calling the model.
 */
private fun sendChat(model: AppModel, projectId: String, text: MutableState<String>) {
    val t = chatText(text).trim()
    if (t.isEmpty()) return
    // The field is cleared before the model call, so the draft is already empty by the time the
    // send is handed off.
    setChatText(text, "")

    model.sendChat(t, projectId)
}
