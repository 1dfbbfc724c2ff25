/*
 * Builds a read-only usage summary in Compose from a ChatUsage.Usage record. Counts are formatted
 * through UsageFormat, labels go through L, and colours come from LocalCrystal. The cloud flag
 * decides whether points or tokens lead. Each model and step row hides its child texts from
 * accessibility and exposes one combined description instead.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.remote.UsageFormat
import com.mireto.companion.theme.LocalCrystal

// Draws the usage panel: the request and model summary, the token and point
// totals, the per-model breakdown and the list of the most costly steps.
@Composable
internal fun UsagePanel(usage: ChatUsage.Usage) {
  val c = LocalCrystal.current
  val ios = com.mireto.companion.ui.ios
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        "${UsageFormat.plural(usage.requests, "request")} · ${UsageFormat.plural(usage.models, "model")}",
        modifier = Modifier.weight(1f),
        color = c.secondary,
        fontSize = 13.sp,
        maxLines = 1,
      )
      // The chip only appears when cacheHit is non-null; otherwise the summary text takes the full
      // row width.
      usage.cacheHit?.let { CacheHitChip(it) }
    }
    // For cloud usage, points are the headline figure and tokens move into the unit label; missing
    // points show as a dash rather than zero.
    if (usage.cloud) {
      UsageTotal(
        null,
        usage.points?.let { "≈ ${UsageFormat.count(it)}" } ?: "—",
        "pts · ${UsageFormat.tokens(usage.totalTokens)} tokens",
      )
    } else {
      UsageTotal(null, UsageFormat.tokens(usage.totalTokens), L("tokens"))
    }
  }
  // Emitted outside the Column above, so its spacing from the summary depends on the caller's
  // container.
  BucketTable(usage)

  if (usage.byModel.isNotEmpty()) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      UsageSection(L("By model"))
      usage.byModel.forEach { m ->
        val detail = "${UsageFormat.plural(m.requests, "request")} · ${UsageFormat.tokens(m.tokens)} tokens"
        // listOfNotNull drops the points part when it is null, giving just "title, detail".
        val desc = listOfNotNull(m.title, detail,
          m.points?.let { "${UsageFormat.count(it)} points" }).joinToString(", ")
        // clearAndSetSemantics replaces the semantics of the texts inside, so a screen reader
        // announces desc once instead of each Text separately.
        Row(
          Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(ios.controlFill)
            .border(1.dp, c.stroke, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .clearAndSetSemantics { contentDescription = desc },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(m.title, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(detail, color = c.secondary, fontSize = 13.sp, maxLines = 1, style = tnum)
          }
          // Models without points get no value column, and the spacer is skipped with it.
          m.points?.let {
            Spacer(Modifier.width(8.dp))
            UsageValue("${UsageFormat.count(it)} pts", weight = FontWeight.Medium)
          }
        }
      }
    }
  } // if
  if (usage.topSteps.isNotEmpty()) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
      UsageSection(L(if (usage.cloud) "Most expensive steps" else "Largest steps"))
      usage.topSteps.forEachIndexed { i, s ->
        val value = s.points?.let { "${UsageFormat.count(it)} pts" } ?: "${UsageFormat.tokens(s.tokens)} tokens"
        // The step number is passed as text for the %@ placeholder in the localized label.
        val name = fill(L("Step %@"), s.step.toString())
        // The spoken label joins name and action, and value becomes the state; the rank number is
        // left out of speech.
        Row(
          Modifier.fillMaxWidth().heightIn(min = 32.dp)
            .clearAndSetSemantics { contentDescription = "$name, ${s.action}"; stateDescription = value },
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // The rank comes from list order, so the third step shows "3". The fixed 18dp width and
          // tabular figures keep names aligned.
          Text(
            "${i + 1}", color = c.secondary, fontSize = 13.sp, modifier = Modifier.width(18.dp),
            style = tnum,
          )
          Text(name, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
          // The weight lets action take the leftover width and ellipsize, so the value stays
          // pinned at the row's end.
          Text(s.action, color = c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
          UsageValue(value, weight = FontWeight.Normal)
        }
      }
    }
  }
}

// Tabular figures, so numbers line up in columns
private val tnum = TextStyle(fontFeatureSettings = "tnum")
