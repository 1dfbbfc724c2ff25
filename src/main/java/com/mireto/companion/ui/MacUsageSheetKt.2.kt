/*
 * Draws one expandable row of a usage breakdown: a colored swatch, the group's label and optional
 * meta text, its token count and share, and a chevron. The caller owns the open flag and passes it
 * in; a tap only calls toggle, so nothing changes until the caller flips open. When the row is
 * open and the group has items, an indented list of UsageItemRow entries animates in below a thin
 * vertical rule.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.remote.UsageFormat
import com.mireto.companion.theme.LocalCrystal

/** Tabular numerals keep the right-hand counts aligned. */
private val tnum = TextStyle(fontFeatureSettings = "tnum")

@Composable
internal fun UsageGroupRow(group: ChatUsage.Group, open: Boolean, toggle: () -> Unit) {
  val crystal = LocalCrystal.current
  ios
  // The chevron turns from 0 to 90 degrees over 200 ms as open changes, so it points down while
  // the group is expanded.
  val angle by
      animateFloatAsState(targetValue = if (open) 90f else 0f, animationSpec = tween(200), label = "chevron")
  // A group with no items gets neither a click handler nor an accessibility click action. Its
  // chevron is drawn fully transparent but keeps its 12 dp slot, so the counts stay in line with
  // rows that have a chevron.
  val hasItems = group.items.isNotEmpty()
  // The whole row is read as one node: its names, the token totals and the expand hint.
  val rowDescription = listOf(group.label, group.meta).filter { it.isNotEmpty() }.joinToString(", ")
  // This is spoken as the row's state. It is built with UsageFormat.count, while the visible text
  // uses UsageFormat.tokens.
  val tokensDescription = "${UsageFormat.count(group.tokens)} tokens, ${UsageFormat.share(group.share)}"
  // The same phrase labels both the click and the accessibility action, and it flips with open so
  // it names what the next tap will do.
  val description = if (open) "Hides what's in it." else "Shows what's in it."
  Column(modifier = Modifier.fillMaxWidth()) {
    // Clipping comes before clickable, so the ripple keeps the rounded corners. Padding comes
    // after clickable, so the padded area is part of the 44 dp minimum touch target.
    Row(
    modifier = Modifier.fillMaxWidth()
      .heightIn(min = 44.dp)
      .clip(RoundedCornerShape(10.dp))
      .then(
        if (hasItems)
          Modifier.clickable(
            role = Role.Button,
            onClickLabel = description,
            onClick = toggle,
          )
        else Modifier,
      )
      .padding(horizontal = 10.dp, vertical = 8.dp)
      .clearAndSetSemantics {
        // clearAndSetSemantics drops the child Texts' own semantics, so these lines are all a
        // screen reader gets for the row.
        contentDescription = rowDescription
        this.stateDescription = tokensDescription
        // Returning true reports that the action was handled.
        if (hasItems) onClick(label = description) { toggle(); true }
      },
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier.size(8.dp).clip(RoundedCornerShape(2.5.dp)).background(Color(0xFF000000 or group.color.toLong())),
    )
    Spacer(Modifier.width(10.dp))
    // weight(1f) gives the label block all the leftover width, which pushes the counts and the
    // chevron to the right edge. Only the meta text is ellipsized.
    Row(
      modifier = Modifier.weight(1f),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(text = group.label, color = crystal.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
      if (group.meta.isNotEmpty()) {
        Spacer(Modifier.width(8.dp))
        Text(
          text = group.meta,
          color = crystal.secondary,
          fontSize = 13.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    Spacer(Modifier.width(8.dp))
    Text(
      text = UsageFormat.tokens(group.tokens),
      color = crystal.text,
      fontSize = 15.sp,
      fontWeight = FontWeight.Medium,
      maxLines = 1,
      style = tnum,
    )
    Spacer(Modifier.width(8.dp))
    // The 36 dp minimum width with end alignment keeps the shares right-aligned in a common
    // column, even when their strings differ in length.
    Text(
      text = UsageFormat.share(group.share),
      color = crystal.secondary,
      fontSize = 13.sp,
      textAlign = TextAlign.End,
      maxLines = 1,
      style = tnum,
      modifier = Modifier.widthIn(min = 36.dp),
    )
    Spacer(Modifier.width(8.dp))
    Icon(
      imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
      contentDescription = null,
      tint = crystal.secondary,
      modifier = Modifier.size(12.dp).rotate(angle).alpha(if (hasItems) 1f else 0f),
    )
  }
    // This also requires hasItems, so an empty group that is marked open shows nothing below the
    // row.
    AnimatedVisibility(
      visible = open && hasItems,
      enter = fadeIn(tween(200)) + expandVertically(tween(200)),
      exit = fadeOut(tween(200)) + shrinkVertically(tween(200)),
    ) {
    // IntrinsicSize.Min gives the row a definite height, which lets the rule's fillMaxHeight span
    // the item list. A start of 13 dp puts the 1 dp rule just beside the swatch centre at 14 dp
    // (10 dp padding plus half of 8 dp).
    Row(
      modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(start = 13.dp, top = 2.dp, end = 10.dp, bottom = 6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(crystal.stroke))
      Column(
        modifier = Modifier.weight(1f).padding(start = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        // Items are composed in list order, all at once and not lazily, with 2 dp between them.
        for (item in group.items) UsageItemRow(item)
      }
    }
  }
  }
}
