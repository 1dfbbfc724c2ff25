/*
 * Draws one answer choice as a full-width tappable row whose look follows the chosen flag and
 * whether the question allows several answers. The row never changes selection itself: a tap and
 * the accessibility click both call onToggle, so the caller must flip chosen and recompose. Press
 * state from a shared interaction source dims the row in place of the default ripple. Screen
 * readers get one merged node built from label and description instead of the child texts.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.QuestionOption
import com.mireto.companion.theme.LocalCrystal

// A single selectable option: check mark or radio, optional picture,
// label and description.
@Composable
internal fun QuestionOptionRow(
  option: QuestionOption,
  multiple: Boolean,
  pictures: Boolean,
  chosen: Boolean,
  onToggle: () -> Unit,
) {
  val t = LocalCrystal.current
  val ios = com.mireto.companion.ui.ios
  val shape = RoundedCornerShape(13.dp)
  // A 5dp corner on the 20dp box gives a rounded square for multiple select, while 10dp, half the
  // side, makes a full circle for single select.
  val check = RoundedCornerShape(if (multiple) 5.dp else 10.dp)
  // 0.6 opacity while pressed.
  val src = remember { MutableInteractionSource() }
  // The same src is passed to clickable below, so only presses on this row drive the dimming.
  val pressed by src.collectIsPressedAsState()
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 48.dp)
      .alpha(if (pressed) 0.6f else 1f)
      .clip(shape)
      .background(if (chosen) ios.selectedFill else ios.controlFill)
      .border(1.dp, if (chosen) t.blue.copy(alpha = 0.5f) else t.stroke, shape)
      .clearAndSetSemantics {
        // With an empty description the spoken text is just the label; with label "Yes" and
        // description "Every day" it reads "Yes, Every day".
        contentDescription = if (option.description.isEmpty()) {
          option.label
        } else {
          "${option.label}, ${option.description}"
        }
        role = Role.Button
        selected = chosen
        // This action calls the same onToggle as a tap and returns true to report the action
        // handled.
        onClick {
          onToggle()
          true
        }
      }
      .clickable(interactionSource = src, indication = null, onClick = onToggle)
      .padding(horizontal = 14.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Indicator in a 20dp box: rounded square for multiple select,
    // radio for single; 1.5dp outline, accent colour when chosen.
    Box(
      modifier = Modifier
        .size(20.dp)
        .clip(check)
        .background(if (chosen && multiple) t.blue else Color.Transparent)
        .border(1.5.dp, if (chosen) t.blue else ios.faint, check),
      contentAlignment = Alignment.Center,
    ) {
      // The two branches exclude each other, so an unchosen option shows only the outline.
      if (multiple && chosen) {
        Icon(IosGlyphs.checkmarkSmallBold, null, tint = Color.White)
      }
      if (!multiple && chosen) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(t.blue))
      }
    }
    // The picture and its gap appear only when pictures is true, so options line up only if every
    // row of a question gets the same flag.
    if (pictures) {
      Spacer(Modifier.width(10.dp))
      OptionPicture(option.thumbnail)
    }
    Spacer(Modifier.width(12.dp))
    // weight(1f) gives the text all remaining width so it wraps, letting the row grow past its
    // 48dp minimum.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
      Text(
        option.label, fontSize = 15.sp, lineHeight = 18.sp,
        color = t.text,
      )
      // The description line is skipped when empty, matching the spoken text above.
      if (option.description.isNotEmpty()) {
        Text(
          option.description, fontSize = 13.sp, lineHeight = 15.67.sp,
          color = t.secondary,
        )
      }
    }
  }
}
