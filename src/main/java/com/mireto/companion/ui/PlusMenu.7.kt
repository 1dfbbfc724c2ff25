/*
 * Provides a fade-in expand button and a full-height bottom-sheet composer for editing a draft.
 * The composer keeps its own TextFieldValue, but the caller owns the text. Edits go out through
 * onText, and the next composition reads the new text back in. Leaving goes through one closing
 * flag: focus is cleared, the sheet hide animation runs, and only then is collapse called with the
 * current selection so the inline composer can resume where the caret was.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.launch

/**
 * Shows the expand button with an alpha fade, and removes it from composition once a hide has
 * fully faded out.
 */
@Composable
fun ExpandControl(
  show: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // When show turns false, fraction eases from 1 to 0 over 150 ms, so the button stays drawn while
  // it fades.
  val fraction by animateFloatAsState(
    targetValue = if (show) 1f else 0f,
    animationSpec = tween(150),
    label = "expand",
  )
  // Returns only when both conditions hold. A hidden control that is still mid-fade keeps
  // rendering, and on show it renders at once.
  if (!show && fraction <= 0f) return
  // pressEnabled follows show directly, not the fade, so a fading-out button gets false even while
  // it is still visible.
  PressButton(
    onClick = onClick,
    modifier = modifier
      .size(44.dp)
      .graphicsLayer { alpha = fraction }
      .testTag("expandComposer"),
    pressEnabled = show,
  ) {
    Icon(
      imageVector = Phosphor.ArrowsOutSimple,
      contentDescription = L("Expand"),
      tint = LocalCrystal.current.text,
      modifier = Modifier.size(22.dp),
    )
  }
}

/**
 * Expanded composer presented as a full-height modal sheet. Exiting uses the sheet's own hide
 * animation before collapsing back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpandedComposer(
  text: String,
  onText: (String) -> Unit,
  selection: TextRange,
  placeholder: String,
  canSend: Boolean,
  send: () -> Unit,
  collapse: (TextRange) -> Unit,
) {
  val c = LocalCrystal.current
  // The field state is seeded once from the caller's selection, clamped to the current text.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  val scope = rememberCoroutineScope()
  val focusManager = LocalFocusManager.current
  // Seeding example: a selection of (5, 8) on a three-character text is clamped to (3, 3), a caret
  // at the end. The value is never re-seeded from later parameter changes.
  var value by remember {
    mutableStateOf(
      TextFieldValue(
        text,
        TextRange(selection.start.coerceIn(0, text.length), selection.end.coerceIn(0, text.length)),
      ),
    )
  }
  // Follow external edits without a composition effect.
  val current = if (value.text == text) value else TextFieldValue(text, TextRange(text.length))
  var closing by remember { mutableStateOf(false) }
  val focusRequester = remember { FocusRequester() }
  val chips = rememberMentionChips(17.sp, c.text)

  // The one-frame wait lets the focusRequester modifier attach before focus is requested.
  // requestFocus throws when nothing is attached, and runCatching absorbs that.
  LaunchedEffect(Unit) {
    withFrameNanos { }
    runCatching { focusRequester.requestFocus() }
  }

  // Runs at most once: unfocuses, hides the sheet, then calls `after`.
  fun leave(after: () -> Unit) {
    if (closing) return
    closing = true
    focusManager.clearFocus()
    // invokeOnCompletion runs after whether hide finishes normally or the coroutine is cancelled,
    // so collapse is still reached.
    scope.launch { sheetState.hide() }.invokeOnCompletion { after() }
  }

  // The field keeps its own wrapping and scrolling; the scaffold never draws a frame around it.
  ModalBottomSheet(
    onDismissRequest = { collapse(current.selection) },
    sheetState = sheetState,
    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    containerColor = c.raised,
  ) {
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .fillMaxHeight()
        .testTag("expandedComposer"),
    ) {
      BasicTextField(
        value = current,
        onValueChange = { next ->
          if (!closing) {
            value = next
            // Selection-only changes stay local. The caller is told only when the text itself
            // changed.
            if (next.text != text) onText(next.text)
          }
        },
        modifier = Modifier
          .fillMaxSize()
          .weight(1f)
          .padding(horizontal = 18.dp)
          .padding(top = 6.dp, bottom = 10.dp)
          .focusRequester(focusRequester)
          .testTag("composerInput"),
        textStyle = TextStyle(
          color = c.text.copy(alpha = 0.95f),
          fontSize = 17.sp,
          lineHeight = 26.sp,
        ),
        visualTransformation = chips.visual,
        cursorBrush = SolidColor(c.text),
        decorationBox = { inner ->
          if (current.text.isEmpty()) {
            Text(
              text = placeholder,
              color = c.text.copy(alpha = 0.55f),
              fontSize = 17.sp,
            )
          }
          inner()
        },
      )
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 10.dp, end = 14.dp, top = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Attaching happens in the inline composer, so the plus hands the draft back to it.
        PlusButton(size = 44.dp, onClick = { leave { collapse(current.selection) } })
        Spacer(Modifier.weight(1f))
        // The voice control and the send button share one end-aligned box. Only one of them shows
        // at a time, because both key off whether the text is empty.
        Box(contentAlignment = Alignment.CenterEnd) {
          VoiceControl(
            canInput = current.text.isEmpty(),
            inputVoice = { spoken ->
              if (!closing) {
                val prefix = current.text.substring(0, current.selection.start)
                val suffix = current.text.substring(current.selection.end)
                val addition = if (spoken.isNotEmpty() &&
                  prefix.isNotEmpty() &&
                  !prefix.last().isWhitespace()
                ) {
                  " $spoken"
                } else {
                  spoken
                }
                val inserted = prefix + addition + suffix
                val caret = prefix.length + addition.length
                val next = TextFieldValue(inserted, TextRange(caret))
                value = next
                onText(inserted)
              }
            },
            sendVoice = {
              leave { collapse(current.selection) }
            },
          )
          // The send button keeps its place in layout even when it is invisible. Its visibility
          // comes from the text, while pressEnabled comes separately from canSend.
          PressButton(
            onClick = send,
            modifier = Modifier
              .size(44.dp)
              .graphicsLayer { alpha = if (current.text.isEmpty()) 0f else 1f }
              .testTag("sendButton"),
            pressEnabled = canSend,
          ) {
            Icon(
              imageVector = Phosphor.ArrowUp,
              contentDescription = L("Send message"),
              tint = c.background,
              modifier = Modifier.size(20.dp),
            )
          }
        }
      }
    }
  }
}

/** The plus of the expanded composer: the plus glyph in a [size] press target. */
@Composable
private fun PlusButton(size: Dp, onClick: () -> Unit) {
  PressButton(onClick = onClick, modifier = Modifier.size(size).testTag("expandedPlus")) {
    Icon(IosGlyphs.plus, L("Add photos, files and tools"), Modifier.size(26.dp), tint = LocalCrystal.current.text)
  }
}

/**
 * The voice end of the expanded composer, shown while there is no text to send ([canInput]).
 * The microphone belongs to the inline composer, so a tap hands the draft back to it through
 * [sendVoice]; no speech is taken here, so nothing reaches [inputVoice] yet.
 */
@Composable
private fun VoiceControl(canInput: Boolean, inputVoice: (String) -> Unit, sendVoice: () -> Unit) {
  // Emits nothing once there is text, which leaves the send button alone in the shared box.
  if (!canInput) return
  PressButton(onClick = sendVoice, modifier = Modifier.size(44.dp).testTag("expandedVoice")) {
    Icon(IosGlyphs.mic, L("Dictate"), Modifier.size(26.dp), tint = LocalCrystal.current.text)
  }
}
