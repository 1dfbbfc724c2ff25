/*
 * Defines a stroked cylinder icon and a settings row that pairs an icon badge, a title and detail
 * line, and a switch. The row holds no state: the caller passes the current value in `on` and gets
 * toggles back through `set`, which goes straight to `IosSwitch`. Text and icon colours come from
 * the `LocalCrystal` theme read at composition time.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

/**
 * Built once on first access. The 11x13 viewport matches the 11dp x 13dp size, so one path unit is
 * one dp. The black stroke is replaced by the tint whenever it is drawn through `Icon`.
 */
internal val CylinderSplit: ImageVector by lazy {
    ImageVector.Builder("CylinderSplit", 11.dp, 13.dp, 11f, 13f).apply {
        val stroke = SolidColor(Color.Black)
        val round = StrokeCap.Round
        val join = DefaultStrokeLineJoin
        addPath(
            PathBuilder().apply {
                // Top ellipse.
                moveTo(1f, 3f); arcTo(4.5f, 2f, 0f, false, true, 10f, 3f)
                // The arcs span x=1 to x=10, which is 9 wide and exactly twice the 4.5 radius, so
                // each arc is a half ellipse centred at x=5.5. Together the two arcs close the top
                // ellipse.
                arcTo(4.5f, 2f, 0f, false, true, 1f, 3f)
                // Sides and bottom arc.
                lineTo(1f, 10f); arcTo(4.5f, 2f, 0f, false, false, 10f, 10f); lineTo(10f, 3f)
                // Middle arc — splits the cylinder into top and bottom halves.
                moveTo(1f, 6.5f); arcTo(4.5f, 2f, 0f, false, false, 10f, 6.5f)
            }.nodes,
            stroke = stroke, strokeLineWidth = 1.3f, strokeLineCap = round, strokeLineJoin = join,
        )
    }.build()
}

/**
 * Stateless row: flipping the switch calls `set` with the new value and changes nothing until the
 * caller passes a new `on`.
 */
@Composable
internal fun PlusToolRow(
    icon: ImageVector,
    title: String,
    detail: String,
    on: Boolean,
    set: (Boolean) -> Unit,
) {
    val crystal = LocalCrystal.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag("plusToolRow"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(ios.controlFill),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = crystal.text, modifier = Modifier.size(20.dp))
        }
        // Weight gives the text only the width left after the badge and switch, so long text
        // ellipsizes instead of pushing the switch out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            Text(
                title,
                color = crystal.text,
                fontSize = 15.sp,
                lineHeight = 18.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                detail,
                color = crystal.secondary,
                fontSize = 13.sp,
                lineHeight = 15.67.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The title doubles as the switch's accessibility label, and the icon's label is null. The
        // 0.8 scale shrinks the switch only when drawn, so layout still reserves its full size.
        IosSwitch(
            checked = on,
            onCheckedChange = set,
            contentDescription = title,
            modifier = Modifier.graphicsLayer { scaleX = 0.8f; scaleY = 0.8f },
        )
    }
}
