/*
 * Draws one forecast card whose fixed height comes from WeatherLayout, with a tinted gradient, a
 * border and a long-press menu that copies report.summary to the clipboard. Inside, the card shows
 * either Failed or Card, and both place every child at absolute dp offsets worked out top-down
 * from a 20 dp padding. All text goes through Line and font, which divide sizes by the user's font
 * scale so the layout keeps its dp measurements. Icons are vector glyphs drawn by WeatherIcon on a
 * 24-unit grid, and cut erases gaps with BlendMode.Clear, which depends on WeatherIcon's offscreen
 * layer.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.WeatherReport
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Fraction of the font size from the baseline up to the cap line; Card uses it to line up the
 * numeral and the degree sign by their cap tops.
 */
private const val capHeight = 0.711f

/** Forecast card: tinted gradient, vector condition glyph and data rows, with a long-press menu. */
@Composable
fun WeatherRow(
    report: WeatherReport, modifier: Modifier = Modifier,
    menuItems: @Composable (ColumnScope.(dismiss: () -> Unit) -> Unit) = {
        IosMenuItem(L("Uses location data"), {}, enabled = false)
    },
) {
    val context = LocalContext.current
    // Set true by a long press and false by dismissal or by any menu item, so the menu closes
    // after each action.
    var showMenu by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    // The same height sizes the card and is passed to Failed, which centres its content within it.
    val height = WeatherLayout.height(report)
    // The menu sits beside the card rather than inside it, so it is outside the card's clip.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // The clip comes before background and drawWithCache so that both fill only the rounded
        // shape, and clearAndSetSemantics collapses all child text into the single summary for
        // accessibility.
        BoxWithConstraints(
            Modifier.fillMaxWidth().height(height.dp)
                .clip(shape).background(WeatherTone.card)
                .drawWithCache {
                    // The gradient is defined on a 1×1 square and stretched to the card below, so
                    // it always runs corner to corner whatever the aspect ratio.
                    val brush = Brush.linearGradient(
                        0f to Color(38, 128, 158).copy(alpha = .24f),
                        .52f to Color(31, 64, 97).copy(alpha = .10f),
                        1f to Color.Transparent,
                        start = Offset.Zero, end = Offset(1f, 1f))
                    val width = size.width
                    val height = size.height
                    // Scaling from the origin turns the unit rectangle into the whole card; a
                    // 360×200 card scales the 1×1 rect to 360×200.
                    onDrawBehind { withTransform({ scale(width, height, pivot = Offset.Zero) }) {
                        drawRect(brush, size = Size(1f, 1f))
                    } }
                }
                .border(1.dp, Color.White.copy(alpha = .08f), shape)
                .combinedClickable(
                    onLongClickLabel = L("Message actions"), onLongClick = { showMenu = true },
                    onClick = {},
                )
                .clearAndSetSemantics { contentDescription = report.summary },
        ) {
            // font divides sizes by this value: at fontScale 1.3, a 13f size becomes 10 sp, which
            // renders as 13 dp again.
            val scale = LocalDensity.current.fontScale
            if (report.failed) Failed(report, maxWidth.value, height, scale)
            else Card(report, maxWidth.value, scale)
        }
        IosMenu(showMenu, { showMenu = false }) {
            IosMenuItem(L("Copy Forecast"), {
                showMenu = false
                // getSystemService can return null, and the safe call then skips the copy
                // silently.
                context.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("Mireto forecast", report.summary))
            }, icon = IosGlyphs.squareOnSquare)
            // Caller items receive a dismiss callback that closes this menu.
            menuItems { showMenu = false }
        }
    }
}

@Composable
private fun Card(report: WeatherReport, cardWidth: Float, scale: Float) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // Width between the 20 dp side paddings; a 360 dp card leaves 320.
    val content = cardWidth - 40
    val lines = WeatherLayout.lines
    // The text column gives up 80 dp for the condition icon plus a 12 dp gap, clamped at zero on
    // narrow cards.
    Line(report.place, 20f, 20f, maxOf(0f, content - 80 - 12),
        lines[0], font(scale, 13f, FontWeight.Medium, .6f))

    // Each row starts 2 dp below the previous row's slot height from WeatherLayout.lines.
    val temperatureTop = 20f + lines[0] + 2
    // floor(x + 0.5) rounds halves upward: 21.5 gives 22 and -2.5 gives -2; a missing temperature
    // shows "--".
    val temp = report.temperature?.let { floor(it + 0.5).toLong().toString() } ?: "--"
    val bigSize = 54f; val degreeSize = 32f
    val bigStyle = font(scale, bigSize, FontWeight.Light, .95f)
    val degreeStyle = font(scale, degreeSize, FontWeight.Light, .55f)
    // Width of the numeral, its cap-line offset and the degree sign's cap-line offset.
    val geometry = remember(temp, bigStyle, degreeStyle, density) {
        val big = measurer.measure(temp, bigStyle, softWrap = false, maxLines = 1)
        val degree = measurer.measure("°", degreeStyle, softWrap = false, maxLines = 1)
        val half = (lines[1] - density.toDp(big.size.height).value) / 2
        Triple(ceil(density.toDp(big.size.width).value),
            half + density.toDp(big.firstBaseline).value - bigSize * capHeight,
            density.toDp(degree.firstBaseline).value - degreeSize * capHeight)
    }
    // Caps the numeral at the text column minus 20 dp, which leaves room for the 20 dp degree box,
    // and never lets it go negative.
    val temp_w = maxOf(0f, minOf(geometry.first, maxOf(0f, content - 80 - 12) - 20))
    Line(temp, 20f, temperatureTop, temp_w, lines[1], bigStyle)
    // Placing the degree box at the row top plus the numeral's cap offset minus its own brings
    // both cap lines level.
    BasicText("°", Modifier.absoluteOffset((20 + temp_w).dp, (temperatureTop + geometry.second - 1.5f - geometry.third).dp)
        .width(20.dp), degreeStyle, softWrap = false, maxLines = 1)

    val conditionTop = temperatureTop + lines[1] + 2
    Line(report.condition.ifEmpty { "--" }, 20f, conditionTop,
        maxOf(0f, content - 80 - 12), lines[2], font(scale, 14f, FontWeight.Medium, .9f))

    val rangeTop = conditionTop + lines[2] + 2
    Line(fill(L("H:%@  L:%@"), WeatherReport.degrees(report.high),
        WeatherReport.degrees(report.low)), 20f, rangeTop, maxOf(0f, content - 80 - 12),
        lines[3], font(scale, 12f, alpha = .5f))

    val rangeBottom = rangeTop + lines[3]
    // The 67.2 dp icon is inset 6.4 dp on each side of the 80 dp right column (80 − 2 × 6.4 =
    // 67.2) and centred vertically within WeatherLayout.hero.
    WeatherIcon(report.icon, Modifier.absoluteOffset((20 + content - 80 + 6.4f).dp,
        (20 + (WeatherLayout.hero - 80) / 2 + 6.4f).dp).size(67.2f.dp))

    val tileY = rangeBottom + 16
    val tiles = report.metrics
    // Equal tiles with 8 dp gaps: 320 dp and 4 tiles give (320 − 24) / 4 = 74 each; maxOf guards
    // an empty list against division by zero.
    val tileW = (content - 8f * maxOf(0, tiles.size - 1)) / maxOf(1, tiles.size)
    tiles.forEachIndexed { index, tile ->
        Tile(tile.first, tile.second, 20f + index * (tileW + 8f), tileY, tileW, scale, measurer)
    }

    // 46 is the tile height set in Tile, followed by a 16 dp gap.
    var y = tileY + 46 + 16
    if (report.hours.isNotEmpty()) {
        // The 17 dp step covers the 1 dp rule plus 16 dp of space.
        Rule(20f, y, content); y += 17
        // Hours share the width equally, and the first hour is drawn bolder and brighter.
        val hourW = content / report.hours.size
        report.hours.forEachIndexed { index, hour ->
            val x = 20 + index * hourW; val current = index == 0
            Line(hour.label, x, y, hourW, 13f, font(scale, 10.5f,
                if (current) FontWeight.SemiBold else FontWeight.Normal, if (current) .9f else .5f),
                TextAlign.Center)
            // (hourW − 22) / 2 + 1.5 equals (hourW − 19) / 2, which centres the 19 dp icon in its
            // column.
            WeatherIcon(hour.icon, Modifier.absoluteOffset((x + (hourW - 22) / 2 + 1.5f).dp,
                (y + 19 + 1.5f).dp).size(19.dp))
            Line(WeatherReport.degrees(hour.temperature), x, y + 47,
                hourW, 16f, font(scale, 13f, FontWeight.SemiBold, .9f), TextAlign.Center)
        }
        // The hour block is 63 dp tall, since the temperature line starts at +47 and is 16 dp
        // high, and 16 dp of space follows it.
        y += 63f + 16
    }
    // The daily list appears only with at least two days, at 32 dp per row.
    if (report.days.size > 1) {
        Rule(20f, y, content); y += 17
        report.days.forEachIndexed { index, day ->
            Day(day, index == 0, report.bar(day), 20f, y, content, scale)
            y += 32
        }
    }
}

@Composable
private fun Tile(label: String, value: String, x: Float, y: Float, width: Float, scale: Float, measurer: TextMeasurer) {
    Box(Modifier.absoluteOffset(x.dp, y.dp).size(maxOf(0f, width).dp, 46.dp)
        .background(Color.White.copy(alpha = .045f), RoundedCornerShape(10.dp))) {
        val labelStyle = font(scale, 9f, FontWeight.Medium, .45f).copy(letterSpacing = (.54f / scale).sp)
        // The 4 dp offset and width − 8 leave 4 dp of padding on each side; fitted shrinks long
        // labels before ellipsis applies.
        Line(label, 4f, 8f, width - 8, 11f, fitted(label, labelStyle, width - 8, measurer), TextAlign.Center)
        val valueStyle = font(scale, 14f, FontWeight.SemiBold, .9f)
        Line(value, 4f, 21f, width - 8, 17f, fitted(value, valueStyle, width - 8, measurer), TextAlign.Center)
    }
}

/** [px] device pixels in dp at this density. */
private fun Density.toDp(px: Int): Dp = px.toDp()

/**
 * Float overload for measured values such as firstBaseline.
 */
private fun Density.toDp(px: Float): Dp = px.toDp()

/** Shrinks the font, down to 70%, so that the text fits the width on one line. */
@Composable
private fun fitted(text: String, style: TextStyle, width: Float, measurer: TextMeasurer): TextStyle {
    val density = LocalDensity.current
    return remember(text, style, width, density) {
        val measured = density.toDp(
            measurer.measure(text, style, softWrap = false, maxLines = 1).size.width).value
        // Text that already fits, or has zero width as empty text does, keeps its style.
        if (measured <= width || measured <= 0f) return@remember style
        // The ratio is clamped at 0.7: a width of 66 for text measuring 88 gives 0.75, while a
        // ratio below 0.7 stays at 70% and relies on the ellipsis.
        style.copy(fontSize = style.fontSize * maxOf(.7f, width / measured))
    }
}

@Composable
private fun Day(day: WeatherReport.Day, first: Boolean, bar: Pair<Double, Double>,
    left: Float, y: Float, width: Float, scale: Float) {
    Line(day.label, left, y, 48f, 28f, font(scale, 13f,
        if (first) FontWeight.SemiBold else FontWeight.Normal, if (first) .9f else .7f))
    // Columns run label 48, gap 10, icon 20, gap 10, rain 36, gap 10, low 28, gap 10, bar, gap 10,
    // high 28.
    val iconLeft = left + 48 + 10
    WeatherIcon(day.icon, Modifier.absoluteOffset(iconLeft.dp, (y + (28 - 20) / 2).dp).size(20.dp))
    // A null chance counts as zero, and chances below 20% leave the rain column blank.
    val rain = day.rain ?: 0.0
    Line(if (rain >= 20) "${rain.toInt()}%" else "", iconLeft + 20 + 10, y, 36f, 28f,
        font(scale, 10.5f, FontWeight.Medium, color = WeatherTone.teal))

    val barLeft = iconLeft + 20 + 10 + 36 + 10 + 28f + 10
    // The bar starts 172 dp from left and keeps 38 dp for the high column, so a 320 dp row gets a
    // 110 dp bar.
    val barWidth = maxOf(0f, width - (barLeft - left) - 10 - 28)
    Line(WeatherReport.degrees(day.low), left + 48 + 10 + 20 + 10 + 36 + 10, y, 28f, 28f,
        font(scale, 12.5f, alpha = .5f), TextAlign.End)
    Box(Modifier.absoluteOffset(barLeft.dp, (y + 12).dp).size(barWidth.dp, 4.dp)
        .background(Color.White.copy(alpha = .09f), RoundedCornerShape(2.dp))) {
        // bar.first is the start and bar.second the length, both as fractions of the track width;
        // the length is clamped at zero.
        Box(Modifier.absoluteOffset((bar.first.toFloat() * barWidth).dp, 0.dp)
            .size(maxOf(0f, bar.second.toFloat() * barWidth).dp, 4.dp)
            .background(Brush.horizontalGradient(listOf(WeatherTone.cold, WeatherTone.amber)),
                RoundedCornerShape(2.dp)))
    }
    Line(WeatherReport.degrees(day.high), barLeft + barWidth + 10, y, 28f, 28f,
        font(scale, 12.5f, FontWeight.SemiBold, .9f), TextAlign.End)
}

@Composable
private fun Failed(report: WeatherReport, cardWidth: Float, height: Float, scale: Float) {
    // The 28 dp icon is centred vertically, and the two text lines (16 + 15 = 31 dp) are centred
    // the same way.
    WeatherIcon("cloud.fill", Modifier.absoluteOffset(20.dp, ((height - 28) / 2).dp).size(28.dp))
    val left = 20f + 28 + 12; val width = maxOf(0f, cardWidth - left - 20)
    Line(L("Weather unavailable"), left, (height - 31) / 2, width, 16f,
        font(scale, 13f, FontWeight.Medium, .9f))
    Line(report.message, left, (height - 31) / 2 + 16, width, 15f,
        font(scale, 12f, alpha = .5f))
}

@Composable
private fun Rule(x: Float, y: Float, width: Float) {
    Box(Modifier.absoluteOffset(x.dp, y.dp).size(maxOf(0f, width).dp, 1.dp)
        .background(Color.White.copy(alpha = .07f)))
}

@Composable
private fun Line(text: String, x: Float, y: Float, width: Float, height: Float,
    style: TextStyle, align: TextAlign = TextAlign.Start) {
    // The fixed-size slot keeps the grid positions exact, while the unbounded wrapContentHeight
    // centres the single line vertically and lets taller text overflow the slot instead of being
    // clipped.
    BasicText(
        text, modifier = Modifier.absoluteOffset(x.dp, y.dp).size(maxOf(0f, width).dp, height.dp)
            .wrapContentHeight(unbounded = true),
        softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = style.copy(textAlign = align))
}

/**
 * Dividing by the font scale cancels system text scaling, and alpha replaces the alpha of the
 * given colour.
 */
private fun font(scale: Float, size: Float, weight: FontWeight = FontWeight.Normal,
    alpha: Float = 1f, color: Color = Color.White) =
    TextStyle(color.copy(alpha = alpha), fontSize = (size / scale).sp, fontWeight = weight)

@Composable
private fun WeatherIcon(icon: String, modifier: Modifier) {
    // The offscreen layer limits BlendMode.Clear in cut to this icon's pixels, so the card behind
    // is not punched through.
    Canvas(modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
        // One grid unit per 24th of the shorter side, so a 67.2 dp icon gives 2.8 per unit; the
        // translate centres the square grid in a non-square canvas.
        val unit = size.minDimension / 24f
        withTransform({
            translate((size.width - 24 * unit) / 2, (size.height - 24 * unit) / 2)
            scale(unit, unit, Offset.Zero)
        }) { glyph(this, icon) }
    }
}

/**
 * A rounded base bar plus three overlapping circles, all in grid units from the origin (x, y) and
 * scaled by k.
 */
private fun cloud(x: Float, y: Float, k: Float = 1f) =
    Path().apply {
        addRoundRect(RoundRect(x, y + 7 * k, x + 22 * k, y + 15.5f * k, CornerRadius(4.25f * k)))
        listOf(Triple(6f, 9.25f, 4.6f), Triple(12.5f, 6.5f, 6.5f), Triple(17.5f, 10.5f, 4.5f))
            .forEach { (cx, cy, radius) -> addOval(Rect(Offset(x + cx * k, y + cy * k), radius * k)) }
    }

/** Clears the path and a margin around it, so the shape stands apart from what lies beneath. */
private fun cut(drawScope: DrawScope, path: Path, gap: Float = 1.2f) {
    // The fill clears the inside, and the stroke, centred on the outline, clears a further gap
    // units outward.
    drawScope.drawPath(path, Color.Black, blendMode = BlendMode.Clear)
    drawScope.drawPath(
        path,
        Color.Black,
        style = Stroke(width = gap * 2),
        blendMode = BlendMode.Clear,
    )
}

private fun sun(drawScope: DrawScope, center: Offset, radius: Float, from: Float, to: Float, width: Float) {
    drawScope.drawCircle(WeatherTone.amber, radius, center)
    // Eight rays at 45° steps run from the distance from to the distance to away from the centre.
    repeat(8) {
        val angle = it * PI.toFloat() / 4
        val direction = Offset(cos(angle), sin(angle))
        drawScope.drawLine(
            WeatherTone.amber,
            center + direction * from,
            center + direction * to,
            strokeWidth = width,
            cap = StrokeCap.Round,
        )
    }
}

private fun drops(drawScope: DrawScope, color: Color, top: Float, bottom: Float,
    lean: Float, width: Float, vararg xs: Float) {
    // Each drop is a round-capped line that leans left by lean as it falls from top to bottom.
    xs.forEach { x ->
        drawScope.drawLine(
            color,
            Offset(x, top),
            Offset(x - lean, bottom),
            strokeWidth = width,
            cap = StrokeCap.Round,
        )
    }
}

private fun glyph(drawScope: DrawScope, icon: String) {
    val tone = WeatherTone
    // At y 1.5 the cloud ends at 17, which leaves the band below it for rain, snow, fog and bolt
    // marks.
    val cloud = cloud(1f, 1.5f)
    when (icon) {
        "sun.max.fill" -> sun(drawScope, Offset(12f, 12f), 5f, 7.6f, 10.6f, 2.1f)
        "cloud.rain.fill" -> {
            drawScope.drawPath(cloud, tone.cloud)
            drops(drawScope, tone.teal, 19.3f, 22.9f, 1.4f, 1.7f, 6.5f, 10.5f, 14.5f, 18.5f)
        }
        "cloud.heavyrain.fill" -> {
            drawScope.drawPath(cloud, tone.cloud)
            drops(drawScope, tone.teal, 18.8f, 23.6f, 1.9f, 2.1f, 5.5f, 10f, 14.5f, 19f)
        }
        "cloud.drizzle.fill" -> {
            drawScope.drawPath(cloud, tone.cloud)
            drops(drawScope, tone.teal, 19.2f, 20.6f, .5f, 1.6f, 7.5f, 12f, 16.5f)
            drops(drawScope, tone.teal, 21.8f, 23.2f, .5f, 1.6f, 5.25f, 9.75f, 14.25f, 18.75f)
        }
        "cloud.sleet.fill" -> {
            drawScope.drawPath(cloud, tone.cloud)
            drops(drawScope, tone.teal, 19.3f, 22.9f, 1.4f, 1.7f, 6.5f, 10.5f, 14.5f, 18.5f)
        }
        "cloud.snow.fill" -> {
            drawScope.drawPath(cloud, tone.cloud)
            floatArrayOf(7.5f, 12f, 16.5f).forEach {
                drawScope.drawCircle(tone.snow, 1.15f, Offset(it, 19.8f))
            }
            floatArrayOf(5.25f, 9.75f, 14.25f, 18.75f).forEach {
                drawScope.drawCircle(tone.snow, 1.15f, Offset(it, 22.6f))
            }
        }
        "cloud.fog.fill" -> {
            drawScope.drawPath(cloud, tone.cloud)
            val fog = tone.cloud.copy(alpha = .65f)
            drawScope.drawLine(fog, Offset(3.5f, 19.8f), Offset(20.5f, 19.8f), strokeWidth = 1.8f, cap = StrokeCap.Round)
            drawScope.drawLine(fog, Offset(6.5f, 22.8f), Offset(17.5f, 22.8f), strokeWidth = 1.8f, cap = StrokeCap.Round)
        }
        "cloud.bolt.fill" -> {
            drawScope.drawPath(cloud, tone.cloud)
            val bolt = Path().apply {
                moveTo(12.8f, 10.2f); lineTo(16.4f, 10.2f); lineTo(14.2f, 14.8f); lineTo(17f, 14.8f)
                lineTo(10.4f, 23.6f); lineTo(12f, 17.6f); lineTo(9.2f, 17.6f); close()
            }
            // The bolt clears a gap in the cloud before it is filled, so the two shapes stay
            // visually apart.
            cut(drawScope, bolt)
            drawScope.drawPath(bolt, tone.amber)
        }
        "cloud.fill" -> drawScope.drawPath(cloud(1f, 4.25f), tone.cloud)
        else -> {
            // Any other name, unknown ones included, draws a small sun at upper left with a
            // 0.78-scale cloud cut out over it.
            sun(drawScope, Offset(8.8f, 8.8f), 4.2f, 6.1f, 7.9f, 1.6f)
            val cloud = cloud(6.6f, 10.4f, .78f)
            cut(drawScope, cloud)
            drawScope.drawPath(cloud, tone.cloud)
        }
    }
}
