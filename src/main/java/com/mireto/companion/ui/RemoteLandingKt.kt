/*
 * Supports the remote chat rows. It keeps simple boolean row state, sends rename and delete
 * requests to the app model by session id, bolds search-match ranges inside a snippet, and draws
 * the small accessory shown at a row's edge, whose look depends on which accessory case it
 * receives and on the current theme colours.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.remote.MacChatSearch
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.theme.LocalCrystal

// Boolean state accessors used by MacChatRow.
private fun macChatRowFlag1(state: MutableState<Boolean>): Boolean = state.value
private fun setMacChatRowFlag1(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun macChatRowFlag2(state: MutableState<Boolean>): Boolean = state.value
private fun setMacChatRowFlag2(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun macChatRowFlag3(state: MutableState<Boolean>): Boolean = state.value
private fun setMacChatRowFlag3(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * The chat is identified to the model only by its sessionId, so two chat objects with the same
 * sessionId act on the same remote session.
 */
private fun renameChat(model: AppModel, chat: RemoteChat, title: String) {
    model.renameRemote(chat.sessionId, title)
}

private fun deleteChat(model: AppModel, chat: RemoteChat) {
    model.deleteRemote(chat.sessionId)
}

/** Build a snippet AnnotatedString with match ranges highlighted. */
internal fun marked(snippet: MacChatSearch.Snippet, text: Color): AnnotatedString = buildAnnotatedString {
    // The whole snippet is appended first, so each mark below is styled against offsets in this
    // same text.
    append(snippet.text)
    for (m in snippet.marks) {
        val start = m.first
        // Each mark is a start and length pair, so a mark of (4, 3) on "hello world" gives end 7
        // and bolds "o w".
        val end = m.first + m.second
        // A mark that runs past the text is skipped, not clipped; with (9, 5) on that 11-character
        // text, end is 14 and nothing is styled.
        if (end <= snippet.text.length) {
            addStyle(SpanStyle(color = text, fontWeight = FontWeight.SemiBold), start, end)
        }
    }
}

/** The accessory slot of a chat row: a running dot, a pin, a tinted pill, or nothing. */
@Composable
internal fun ChatAccessory(accessory: SidebarAccessory?) {
    val crystal = LocalCrystal.current
    val ios = com.mireto.companion.ui.ios
    // Clearing semantics keeps accessibility services from reading the accessory.
    Box(Modifier.clearAndSetSemantics {}, contentAlignment = Alignment.TopStart) {
        when (accessory) {
            SidebarAccessory.Running -> {
                // A running chat shows an 8dp solid green dot centred in a 16dp lighter green
                // circle.
                Box(Modifier.size(16.dp).clip(CircleShape).background(ios.greenFill), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(ios.green))
                }
            }
            SidebarAccessory.Pinned -> Icon(IosGlyphs.pin, null, Modifier.size(width = 15.dp, height = 17.dp), tint = crystal.secondary)
            is SidebarAccessory.Pill -> {
                // A background red channel below 0.5 counts as a dark theme, which picks the
                // darker-theme red pair.
                val isDark = crystal.background.red < 0.5f
                // Any tone other than "amber" or "red" falls back to secondary text on the neutral
                // fill.
                val (fg, bg) = when (accessory.tone) {
                    "amber" -> ios.amber to ios.amberFill
                    "red" -> (if (isDark) Color(0xFFF87171) else Color(0xFFDC2626)) to (if (isDark) Color(0xFFF87171).copy(alpha = 0.14f) else Color(0xFFFEE2E2))
                    else -> crystal.secondary to ios.neutralFill
                }
                // The height is fixed and the width follows the text, so CircleShape gives rounded
                // capsule ends.
                Box(Modifier.height(22.dp).clip(CircleShape).background(bg).padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
                    Text(L(accessory.text), color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
                }
            }
            // With no accessory the outer Box stays in place but draws nothing.
            null -> Unit
        }
    }
}
