/*
 * Renders a usage table: a header row, one ruled row per bucket (colour swatch, label, token
 * count, optional note), then a ruled total row. The numeric columns have fixed widths and the
 * label column takes the remaining width, so header, bucket and total values line up in
 * right-aligned columns. A points column appears in all three parts only when usage.cloud is true.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.remote.UsageFormat
import com.mireto.companion.theme.LocalCrystal

/** Token breakdown per bucket, each row ruled, followed by a total row. */
@Composable
internal fun BucketTable(usage: ChatUsage.Usage) {
    val c = LocalCrystal.current
    val ios = com.mireto.companion.ui.ios
    // Header, bucket rows and total all use these two widths, so changing one in a single place
    // would misalign that column.
    val tokensCol = 86.dp
    val pointsCol = 64.dp
    Column(Modifier.fillMaxWidth()) {
        // Header row
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            UsageSection(L("Tokens by type"), Modifier.weight(1f))
            UsageSection(L("Tokens"), Modifier.width(tokensCol), TextAlign.End)
            if (usage.cloud) UsageSection(L("Points"), Modifier.width(pointsCol), TextAlign.End)
        }
        usage.buckets.forEach { bucket ->
            val pts = if (usage.cloud) bucket.points?.let { "${UsageFormat.count(it)} points" } else null
            val note = bucket.note.ifEmpty { null }
            val summary = listOfNotNull("${UsageFormat.count(bucket.tokens)} tokens", pts, note).joinToString(", ")
            BucketTableRuled(c.stroke) {
                Column(
                    modifier = Modifier
                        .clearAndSetSemantics {
                            contentDescription = bucket.label
                            stateDescription = summary
                        },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(8.dp).clip(RoundedCornerShape(2.5.dp))
                                .background(Color(0xFF000000 or bucket.color)),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(bucket.label, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        UsageValue(UsageFormat.count(bucket.tokens), FontWeight.Normal, Modifier.width(tokensCol))
                        // A bucket without points shows a dash, so the points column stays filled
                        // in every row.
                        if (usage.cloud) UsageValue(bucket.points?.let { UsageFormat.count(it) } ?: "—", FontWeight.Normal, Modifier.width(pointsCol), c.secondary)
                    }
                    // The 18dp start padding equals the 8dp swatch plus the 10dp spacer, so the
                    // note lines up under the label text.
                    if (bucket.note.isNotEmpty()) Text(bucket.note, color = c.secondary, fontSize = 12.sp, modifier = Modifier.padding(start = 18.dp))
                }
            }
        }
        BucketTableRuled(ios.strokeControl) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("Total"), color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f).padding(start = 18.dp))
                // Total tokens are summed here from the buckets, giving 0 when there are none.
                // Total points instead come from usage.points, shown with "≈", and are not summed
                // from the bucket values.
                val totalTokens = usage.buckets.sumOf { it.tokens }
                UsageValue(UsageFormat.count(totalTokens), FontWeight.SemiBold, Modifier.width(tokensCol))
                if (usage.cloud) UsageValue(usage.points?.let { "≈ ${UsageFormat.count(it)}" } ?: "—", FontWeight.SemiBold, Modifier.width(pointsCol))
            }
        }
    }
}
