/*
 * Renders assistant markdown in Compose. Markdown fetches parsed blocks from a shared cache, keyed
 * on the text and the live flag, and stacks them in a selectable column with a gap between each
 * pair of neighbours. Each block goes through MarkdownBlock, which scopes the reply menu to that
 * block's copy text, and then to BlockBody, which picks a layout for each block kind. Every text
 * style comes from textStyle, so line heights follow one formula. While streaming, only the final
 * block is marked growing.
 */
package com.mireto.companion.ui
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.MarkdownBlockCache
import com.mireto.companion.data.MarkdownLayout
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors
import kotlin.ranges.coerceAtLeast

/** Body-like text. Line height centre-trimmed. */
private val trimmed = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

/** Heading font sizes, levels 1 to 6. */
private val headingSizes = listOf(24, 21, 18, 17, 16, 16)

private val marks = setOf<Byte>(6, 7, 8, 16)

/**
 * Line height is size × 1.2 plus lineSpacing, in sp. Body text is 16 × 1.2 + 4.8 ≈ 24sp. Setting
 * mono swaps the default family for codeFont.
 */
private fun textStyle(
    size: Int,
    lineSpacing: Float,
    color: Color,
    weight: FontWeight = FontWeight.Normal,
    italic: Boolean = false,
    mono: Boolean = false,
) = TextStyle(
    color = color,
    fontSize = size.sp,
    fontWeight = weight,
    fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
    fontFamily = if (mono) codeFont else FontFamily.Default,
    lineHeight = (size * 1.2f + lineSpacing).sp,
    lineHeightStyle = trimmed,
)

/** User message text. */
@Composable
fun userTextStyle(): TextStyle =
    textStyle(size = 16, lineSpacing = 2.7999992f, color = LocalCrystal.current.text)

/** Thinking text — smaller and in the secondary colour. */
@Composable
fun thinkingTextStyle(): TextStyle =
    textStyle(size = 13, lineSpacing = 2.5f, color = LocalCrystal.current.secondary)

/** Assistant body text. [live] = still streaming; only the last block is then
 *  rendered as growing. */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier, live: Boolean = false) {
    // A change to either text or live reparses the blocks. An unchanged pair reuses the remembered
    // list.
    val blocks = remember(text, live) { MarkdownBlockCache.shared.blocks(text, live) }
    // Warm up the math renderer once.
    LaunchedEffect(Unit) { MathRender.warm() }
    // The modifier handed back as asking is chained onto the selection container, so it covers the
    // whole message.
    AskAiSelection(LocalQuote.current) { asking ->
        SelectionContainer(modifier.fillMaxWidth().then(asking)) {
            Column(Modifier.fillMaxWidth()) {
                // Only the spacer before each non-first block carries a gap, so the first block
                // has no leading space.
                blocks.forEachIndexed { index, block ->
                    if (index > 0) Spacer(Modifier.height(MarkdownLayout.gap(block, blocks[index - 1]).coerceAtLeast(0f).dp))
                    // Only the last block of a live message grows, so earlier blocks render as
                    // finished text.
                    MarkdownBlock(block, growing = live && index == blocks.lastIndex)
                }
            }
        }
    }
}

@Composable
private fun MarkdownBlock(block: MarkdownText.Block, growing: Boolean) {
    val menu = LocalReplyMenu.current
    // Each block's reply menu acts on that block's own copy text.
    val items = remember(menu, block) { menu.about { block.copyText } }
    // Descendants that call replyActions read this block-scoped menu rather than the message-wide
    // one.
    CompositionLocalProvider(LocalReplyMenu provides items) {
        BlockBody(block, growing)
    }
}

private val bodySize = 16
private val quoteBar = 4.dp
private val quoteGap = 16.dp
private val ruleThickness = 1.dp
private val ruleGap = 4.dp
/**
 * The rule box is 4 + 4 + 1 = 9dp tall, so the line has equal space above and below.
 */
private val ruleHeight = ruleGap * 2 + ruleThickness
private val mathSize = 14
private val imageGap = 6.dp
private val imageRadius = 12.dp
private val imageHorizontal = 12.dp
private val imageVertical = 10.dp
private val imageCaptionGap = 8.dp

@Composable
private fun BlockBody(block: MarkdownText.Block, growing: Boolean) {
    val c = LocalCrystal.current
    val tone = LocalMarkdownColors.current
    // The body style uses 4.8 extra spacing, which gives about 24sp lines at size 16.
    val body = textStyle(bodySize, 4.799999f, c.text)
    when (block) {
        is MarkdownText.Block.Heading -> {
            // The level is clamped before indexing, so level 0 uses 24 and level 9 uses 16 instead
            // of going out of bounds.
            val size = headingSizes[block.level.coerceIn(1, 6) - 1]
            // Line spacing is a tenth of the size. A level 1 heading gets 24 × 1.2 + 2.4 = 31.2sp.
            val style = textStyle(size, size * 0.1f, c.text, FontWeight.SemiBold)
            // Marking only this text as a heading, without merging descendants, keeps the
            // semantics separate from any nested link nodes.
            LinkedText(inline(block.text, growing, style), Modifier.fillMaxWidth(), style, Modifier.semantics(mergeDescendants = false) { heading() }.replyActions(LocalReplyMenu.current), growing)
        }

        is MarkdownText.Block.Paragraph -> {
            LinkedText(inline(block.text, growing, body), Modifier.fillMaxWidth(), body, Modifier.replyActions(LocalReplyMenu.current), growing)
        }

        is MarkdownText.Block.Item -> Item(block, growing, body)

        is MarkdownText.Block.Quote -> {
            val quote = textStyle(bodySize, 4.799999f, c.secondary, italic = true)
            // Intrinsic min height sizes the row to the text, so the bar's fillMaxHeight matches
            // the quote's height instead of expanding.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.width(quoteBar).fillMaxHeight().background(tone.quoteBar))
                Spacer(Modifier.width(quoteGap))
                // Weight 1 gives the text whatever width is left after the 4dp bar and the 16dp
                // gap.
                LinkedText(inline(block.text, growing, quote), Modifier.weight(1f), quote, Modifier.replyActions(LocalReplyMenu.current), growing)
            }
        }

        is MarkdownText.Block.Code -> CodeCard(block.text, block.language)

        is MarkdownText.Block.Table -> TableBlock(block.rows)

        // Rule is matched as a single object, not by type, because it carries no data.
        MarkdownText.Block.Rule -> {
            Box(Modifier.fillMaxWidth().height(ruleHeight)) {
                Box(Modifier.padding(top = ruleGap).fillMaxWidth().height(ruleThickness).background(tone.strokeStrong))
            }
        }

        is MarkdownText.Block.Math -> MathBlock(
            block.latex,
            block.done,
            body,
            textStyle(mathSize, 4f, c.secondary, mono = true),
        )

        is MarkdownText.Block.Images -> {
            // With no media UI provided, images fall back to static cards showing an icon and the
            // alt text, with nothing loaded.
            val media = LocalMediaUi.current
            if (media != null) {
                // The media list is rebuilt only when the block changes. Each image's alt and
                // source map to one item, in order.
                val items = remember(block) {
                    block.images.map { RemoteMedia.markdown(it.alt, it.source) }
                }
                ReplyImagesRow(items)
            } else Column(verticalArrangement = Arrangement.spacedBy(imageGap)) {
                for (image in block.images) Row(
                    Modifier.clip(RoundedCornerShape(imageRadius)).background(tone.controlFill).padding(horizontal = imageHorizontal, vertical = imageVertical),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Image, null, Modifier.size(18.dp), c.secondary)
                    Spacer(Modifier.width(imageCaptionGap))
                    // A blank or whitespace-only alt shows "Image", so a card is never left
                    // without a caption.
                    Text(image.alt.ifBlank { "Image" }, style = textStyle(14, 3f, c.secondary))
                }
            }
        }

        is MarkdownText.Block.Nested -> Box(Modifier.fillMaxWidth().padding(start = MarkdownLayout.itemLeft(block.owner.level).dp)) {
            // Nested blocks recurse through MarkdownBlock, not BlockBody, so each one gets its own
            // reply-menu scope. The start padding comes from the owner item's level.
            MarkdownBlock(block.block, growing)
        }
    }
}
