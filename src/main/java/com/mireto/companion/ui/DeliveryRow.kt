/*
 * Renders one delivery card as a bordered Compose surface whose ordered blocks become text,
 * headings, list items, tables, stat tiles, badges, buttons, rules, images and nested panels.
 * DeliveryRow draws the card surface and its long-press copy menu, then hands the blocks to
 * Blocks. Blocks inserts the gap from DeliveryLayout.gap between neighbours and keeps a running
 * image index, so every image slot, including those inside panels, points into one flat list
 * remembered per card. Panels recurse through Blocks with an offset base, and all other block
 * kinds go to BlockView. Stat values are measured and shrunk to fit their tiles, and badge and
 * button heights follow the font scale, rounded up to whole device pixels.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.remote.DeliveryCard
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Centers text within its line height and trims the extra leading above the first line and below
 * the last, so a block's visible edges sit on its text and the spacing between blocks comes from
 * the Spacer gaps.
 */
private val trimmedLineHeight =
  LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
  )

/** Heading font sizes, h1...h6. */
private val headingSizes = listOf(20, 18, 17, 15, 15, 15)

/**
 * One delivery card: its blocks inside a bordered card surface (with a light drop shadow on
 * light backgrounds), plus a long-press menu that copies the card text.
 */
@Composable
fun DeliveryRow(
  card: DeliveryCard,
  modifier: Modifier = Modifier,
  image: @Composable (List<String>, Int, Modifier) -> Unit,
  onPrompt: (String) -> Unit = {},
  menuItems: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit = {},
) {
  val colors = LocalCrystal.current
  val context = LocalContext.current
  // Treats the theme as dark when the background's red channel is below 0.5, so a red value of 0.1
  // drops the shadow; PanelBlock and StatTiles repeat the same test.
  val dark = colors.background.red < 0.5f

  val shape = RoundedCornerShape(14.dp)
  // Flat list of every image URL in the card, recomputed only when card changes; the image slot
  // receives the whole list plus an index into it.
  val images = remember(card) { DeliveryLayout.images(card.blocks) }
  var menuOpen by remember { mutableStateOf(false) }

  Box(modifier, Alignment.TopStart) {
    // The shadow is applied before clip so it is drawn outside the clipped shape; background and
    // border follow the clip, and padding comes last so content is inset. The empty onClick and
    // null indication mean only a long press does anything.
    Column(
      Modifier
        .fillMaxWidth()
        .then(if (dark) Modifier else Modifier.dropShadow(
          shape,
          Shadow(
            radius = 1.5.dp,
            color = Color(0xFF18181B).copy(alpha = 0.06f),
            offset = DpOffset(0.dp, 1.dp)
          )
        ))
        .clip(shape)
        .background(colors.card)
        .border(1.dp, colors.stroke, shape)
        .combinedClickable(
          interactionSource = remember { MutableInteractionSource() },
          indication = null,
          onClick = {},
          onLongClickLabel = L("Message actions"),
          onLongClick = { menuOpen = true },
        )
        .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
      // Top-level images start counting at index 0 of images.
      Blocks(card.blocks, images, imageBase = 0, image = image, onPrompt = onPrompt)
    }

    // Copy Card, followed by the caller's menu items.
    IosMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
      // Closes the menu, then puts card.copyText on the system clipboard as plain text labelled
      // "Mireto".
      IosMenuItem(
        title = L("Copy Card"),
        icon = IosGlyphs.squareOnSquare,
        onClick = {
          menuOpen = false
          (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("Mireto", card.copyText))
        }
      )
      // Caller items receive a dismiss lambda that closes this menu.
      menuItems { menuOpen = false }
    }
  }
}

/**
 * Lays out a block list in order, passing images and panels its own way and every other block to
 * BlockView; imageBase is the index in images of the first image in this list.
 */
@Composable
private fun Blocks(
  blocks: List<DeliveryCard.Block>,
  images: List<String>,
  imageBase: Int,
  image: @Composable (List<String>, Int, Modifier) -> Unit,
  onPrompt: (String) -> Unit,
) {
  // Running index into images that advances with each image, including images nested in panels.
  var imageIndex = imageBase
  // Every block except the first is preceded by a spacer whose height DeliveryLayout.gap derives
  // from the previous and current block.
  blocks.forEachIndexed { i, block ->
    if (i > 0) Spacer(Modifier.height(DeliveryLayout.gap(blocks[i - 1], block).dp))
    when (block) {
      is DeliveryCard.Block.Image -> {
        // BoxWithConstraints composes its content later, during layout, after imageIndex++ has
        // already run, so the index is captured here; reading imageIndex inside the lambda would
        // point to the next image.
        val at = imageIndex
        BoxWithConstraints(Modifier.fillMaxWidth()) {
          // Image height is 60% of the available width, capped at 200dp: a 300dp width gives
          // 180dp, a 400dp width gives 200dp.
          val h = min(200f, maxWidth.value * 0.6f).roundToInt().dp
          image(images, at, Modifier.fillMaxWidth().height(h).clip(RoundedCornerShape(10.dp)))
        }
        imageIndex++
      }
      is DeliveryCard.Block.Panel -> {
        PanelBlock(block, images, imageIndex, image, onPrompt)
        // Skips past the panel's own images so later siblings continue the count: with a base of 0
        // and a panel holding 2 images, the next image gets index 2.
        imageIndex += DeliveryLayout.images(block.blocks).size
      }
      else -> BlockView(block, onPrompt)
    }
  }
}

/**
 * Draws a nested panel tinted by its tone, with the fill at 8% alpha and the border at 30%,
 * falling back to the secondary color when DeliveryLayout.tone returns null. Its children go back
 * through Blocks, continuing from imageBase.
 */
@Composable
private fun PanelBlock(
  panel: DeliveryCard.Block.Panel,
  images: List<String>,
  imageBase: Int,
  image: @Composable (List<String>, Int, Modifier) -> Unit,
  onPrompt: (String) -> Unit,
) {
  val colors = LocalCrystal.current
  val dark = colors.background.red < 0.5f
  val tone = DeliveryLayout.tone(panel.tone, dark) ?: colors.secondary
  val shape = RoundedCornerShape(12.dp)
  Column(
    Modifier
      .fillMaxWidth()
      .clip(shape)
      .background(tone.copy(alpha = 0.08f))
      .border(1.dp, tone.copy(alpha = 0.30f), shape)
      .padding(horizontal = 14.dp, vertical = 12.dp),
  ) {
    Blocks(panel.blocks, images, imageBase, image, onPrompt)
  }
}

/** Renders a single block; images and panels are handled by Blocks. */
@Composable
private fun BlockView(
  block: DeliveryCard.Block,
  onPrompt: (String) -> Unit,
) {
  // Draws one non-image, non-panel block; those two kinds are no-ops here because Blocks renders
  // them.
  val colors = LocalCrystal.current
  when (block) {
    is DeliveryCard.Block.Image -> {} // typed slots render in Blocks
    is DeliveryCard.Block.Panel -> {}
    is DeliveryCard.Block.Text -> {
      // Secondary text is 14sp in the secondary color, giving a 14 × 1.2 + 3 = 19.8sp line height;
      // normal text is 15sp with a 21sp line height.
      RichLine(
        block.text,
        textStyle(
          if (block.secondary) 14 else 15,
          3f,
          if (block.secondary) colors.secondary else colors.text
        ),
      )
    }
    is DeliveryCard.Block.Heading -> {
      // Level is clamped to 1..6 before indexing, so level 0 uses the h1 size of 20 and level 9
      // uses 15. Extra leading is 10% of the size, so h1 gets 24 + 2 = 26sp.
      val size = headingSizes[block.level.coerceIn(1, 6) - 1]
      RichLine(block.text, textStyle(size, size * 0.1f, colors.text, FontWeight.SemiBold))
    }
    is DeliveryCard.Block.Item -> {
      val style = textStyle(15, 3f, colors.text)
      // Indents 16dp per nesting level, capped at level 4, so the deepest indent is 64dp.
      Row(Modifier.fillMaxWidth().padding(start = (min(block.level, 4) * 16).dp)) {
        // The marker sits in a box at least 14dp wide so item text lines up across short markers,
        // and the text takes the remaining width through weight(1f).
        Box(Modifier.widthIn(min = 14.dp)) {
          androidx.compose.material3.Text(
            block.marker,
            style = style,
            modifier = Modifier.padding(end = 6.dp),
          )
        }
        RichLine(block.text, style, Modifier.weight(1f))
      }
    }
    is DeliveryCard.Block.Table -> {
      // Tables render without the find-in-chat highlight.
      CompositionLocalProvider(LocalFindMark provides null) {
        MarkdownTable(rows = block.rows)
      }
    }
    is DeliveryCard.Block.Stats -> {
      StatTiles(block)
    }
    is DeliveryCard.Block.Badges -> {
      val scaled = scaled()
      // Badge height is 22 multiplied by scaled.k, rounded up to whole device pixels by pixelCeil.
      val height = pixelCeil(22 * scaled.k)
      FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        block.badges.forEach { badge -> BadgeView(badge, height, scaled) }
      }
    }
    is DeliveryCard.Block.Buttons -> {
      val scaled = scaled()
      // Button height is 34 multiplied by scaled.k, rounded up to whole pixels in the same way.
      val height = pixelCeil(34 * scaled.k)
      val uriHandler = LocalUriHandler.current
      FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        block.buttons.forEach { button ->
          ButtonView(button, height, scaled) {
            when {
              // A URL takes precedence over a prompt, and runCatching swallows any failure to open
              // it. A button with neither a URL nor a non-empty prompt does nothing.
              button.url != null -> runCatching { uriHandler.openUri(button.url) }
              !button.prompt.isNullOrEmpty() -> onPrompt(button.prompt)
            }
          }
        }
      }
    }
    // A rule is a full-width 1dp bar in the stroke color.
    DeliveryCard.Block.Rule ->
      Box(Modifier.fillMaxWidth().height(1.dp).background(colors.stroke))
  }
}

/**
 * Stat tiles in rows of the column count from DeliveryLayout.statTiles, each row's tiles
 * stretched to equal height. A value too wide for its tile is scaled down, to no less than 0.6x.
 */
@Composable
private fun StatTiles(stats: DeliveryCard.Block.Stats) {
  val colors = LocalCrystal.current
  val iosColors = ios
  val dark = colors.background.red < 0.5f
  val scaled = scaled()
  val measurer = rememberTextMeasurer()
  val density = LocalDensity.current

  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // DeliveryLayout.statTiles picks the column count and per-tile width in dp from the available
    // width, the requested column count and the number of stats.
    val (columns, tileWidth) =
      DeliveryLayout.statTiles(maxWidth.value, stats.columns, stats.stats.size)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // Stats fill rows left to right, and the last row may hold fewer tiles than columns.
      stats.stats.chunked(columns).forEach { row ->
        Row(
          Modifier.height(IntrinsicSize.Min),
          horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
          // The row's IntrinsicSize.Min height combined with each tile's fillMaxHeight makes every
          // tile in a row as tall as its tallest sibling.
          row.forEach { stat ->
            val tone = DeliveryLayout.tone(stat.tone, dark)
            val shape = RoundedCornerShape(12.dp)
            // A non-empty arrow is prefixed with a space before the value.
            val value = if (stat.arrow.isEmpty()) stat.value else "${stat.arrow} ${stat.value}"
            val baseStyle = scaled.style(22f, FontWeight.Bold, tone ?: colors.text)
            // Re-measured only when the text, style, tile width or density changes. If a 300px
            // value faces a 200px budget, the factor is 0.667 and the size becomes about 14.7 from
            // 22. At 500px the ratio of 0.4 is clamped to 0.6, giving 13.2. A zero-width value
            // keeps a factor of 1.
            val valueStyle = remember(value, baseStyle, tileWidth, density) {
              val natural =
                measurer.measure(value, baseStyle, softWrap = false, maxLines = 1).size.width
              // Tile width less the 14.dp horizontal padding on each side.
              val budget = with(density) { (tileWidth - 28).dp.toPx() }
              val factor = if (natural > budget && natural > 0)
                max(0.6f, budget / natural) else 1f
              baseStyle.copy(fontSize = scaled.sp(22f * factor))
            }

            Column(
              Modifier
                .width(tileWidth.dp)
                .fillMaxHeight()
                .clip(shape)
                .background(tone?.copy(alpha = 0.09f) ?: iosColors.controlFill)
                .border(1.dp, tone?.copy(alpha = 0.24f) ?: colors.stroke, shape)
                .semantics(mergeDescendants = true) {}
                // The whole tile is read as one label.
                .clearAndSetSemantics {
                  // DeliveryLayout.statLabel supplies the single spoken description that replaces
                  // the tile's label, value and hint.
                  contentDescription = DeliveryLayout.statLabel(stat)
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
              // The label and the hint are both optional, and their 4dp spacers appear only when
              // the text does.
              if (stat.label.isNotEmpty()) {
                androidx.compose.material3.Text(
                  stat.label,
                  style = scaled.style(11f, FontWeight.Medium, colors.secondary),
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
              }
              androidx.compose.material3.Text(
                value,
                style = valueStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
              )
              if (stat.hint.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                // The hint may wrap to two lines, while the label and value are each held to one.
                androidx.compose.material3.Text(
                  stat.hint,
                  style = scaled.style(11f, FontWeight.Normal, colors.secondary),
                  maxLines = 2,
                  overflow = TextOverflow.Ellipsis
                )
              }
            }
          }
        }
      }
    }
  }
}

/**
 * Draws a pill-shaped badge of fixed height whose width follows its text plus 8dp on each side.
 * The background and text colors come from the variant, and only "outline" gets a stroke.
 */
@Composable
private fun BadgeView(badge: DeliveryCard.Badge, height: Dp, scaled: Scaled) {
  val colors = LocalCrystal.current
  val iosColors = ios
  // Unknown variants fall back to primary.
  val (bg, fg) = when (badge.variant) {
    "secondary" -> iosColors.neutralFill to colors.text
    "outline" -> Color.Transparent to colors.text
    "destructive" -> colors.red to Color.White
    else -> colors.primary to colors.onPrimary
  }
  val base = Modifier.height(height).clip(CircleShape).background(bg)
  val stroked = if (badge.variant == "outline") base.border(1.dp, iosColors.strokeControl, CircleShape)
  else base
  Box(
    stroked.semantics(mergeDescendants = true) {}.padding(horizontal = 8.dp),
    contentAlignment = Alignment.Center,
  ) {
    androidx.compose.material3.Text(
      badge.text,
      style = scaled.style(12f, FontWeight.Medium, fg),
      textAlign = TextAlign.Center,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }
}

/**
 * Draws a fixed-height tappable button whose fill and text color come from the variant. Every
 * variant uses a 9dp corner radius. Only "outline" gets a stroke, so "ghost" and "link" are
 * borderless and transparent, with "link" drawn in blue text. Taps go through PressButton to
 * onClick.
 */
@Composable
private fun ButtonView(
  button: DeliveryCard.Button,
  height: Dp,
  scaled: Scaled,
  onClick: () -> Unit,
) {
  val colors = LocalCrystal.current
  val iosColors = ios
  val (bg, fg, radius) = when (button.variant) {
    "secondary" -> Triple(iosColors.neutralFill, colors.text, 9)
    "outline" -> Triple(Color.Transparent, colors.text, 9)
    "ghost" -> Triple(Color.Transparent, colors.text, 9)
    "link" -> Triple(Color.Transparent, colors.blue, 9)
    "destructive" -> Triple(colors.red, Color.White, 9)
    // Unknown variants fall back to primary.
    else -> Triple(colors.primary, colors.onPrimary, 9)
  }
  val shape = RoundedCornerShape(radius.dp)
  val base = Modifier.height(height).clip(shape).background(bg)
  val stroked = if (button.variant == "outline") base.border(1.dp, iosColors.strokeControl, shape) else base
  PressButton(onClick = onClick, modifier = stroked) {
    androidx.compose.material3.Text(
      button.title,
      style = scaled.style(14f, FontWeight.Medium, fg),
      modifier = Modifier.padding(horizontal = 14.dp),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
}

@Composable
private fun RichLine(s: String, style: TextStyle, modifier: Modifier = Modifier) {
  val colors = LocalCrystal.current
  val md = LocalMarkdownColors.current
  val uriHandler = LocalUriHandler.current
  // Parses inline markdown and builds annotated text colored from the theme; link taps open the
  // URL, and any failure to open it is swallowed. The result is rebuilt only when the string,
  // style or color sets change.
  val styled = remember(s, style, colors, md) {
    annotate(MarkdownText.inline(s), style, colors.text, colors.green, colors.red, md) { url ->
      runCatching { uriHandler.openUri(url) }
    }
  }
  // The tints object is remembered for this line, receives each new text layout through
  // onTextLayout, and is also passed to the codeTints modifier with the markdown neutral fill.
  val tints = remember { CodeTints() }
  val modified = modifier.fillMaxWidth().codeTints(tints, md.neutralFill)
  androidx.compose.material3.Text(
    text = styled,
    style = style,
    modifier = modified,
    onTextLayout = { tints.layout = it },
  )
}

/**
 * Builds a trimmed text style whose line height is 1.2 times the size plus extraLine, so 15sp with
 * an extraLine of 3 gives 21sp.
 */
private fun textStyle(
  /** Font size in sp. */
  pt: Int,
  /** Extra line height added on top of 1.2x the font size. */
  extraLine: Float,
  color: Color,
  weight: FontWeight = FontWeight.Normal,
) = TextStyle(
  fontSize = pt.sp,
  fontWeight = weight,
  lineHeight = (pt * 1.2f + extraLine).sp,
  lineHeightStyle = trimmedLineHeight,
  color = color,
)

/**
 * Wraps the current font scale in a Scaled, passing it once capped at 1.40 and once raw, so a font
 * scale of 2.0 yields 1.40 and 2.0. It is rebuilt only when the font scale changes.
 */
@Composable
private fun scaled(): Scaled {
  val fontScale = LocalDensity.current.fontScale
  return remember(fontScale) { Scaled(min(fontScale, 1.40f), fontScale) }
}

/** Rounds a dp value up to a whole number of device pixels. */
@Composable
private fun pixelCeil(value: Float): Dp {
  val d = LocalDensity.current
  // Converts to pixels, rounds up, and converts back: 22dp at a density of 2.625 is 57.75px, which
  // rounds up to 58px, or about 22.1dp.
  return (ceil(value * d.density) / d.density).dp
}
