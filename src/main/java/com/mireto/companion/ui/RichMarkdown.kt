package com.mireto.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import com.mireto.companion.theme.LocalCrystal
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
 * Line height is size × 1.2 plus the spacing, so size 16 with 2.7999992 gives 22 sp and size 13
 * with 2.5 gives 18.1 sp.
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
    // Blocks are re-parsed only when the text or the live flag changes, so every streamed chunk
    // re-parses once.
    val blocks = remember(text, live) { MarkdownBlockCache.shared.blocks(text, live) }
    // Warm up the math renderer once.
    LaunchedEffect(Unit) { MathRender.warm() }
    AskAiSelection(LocalQuote.current) { asking ->
        SelectionContainer(modifier.fillMaxWidth().then(asking)) {
            Column(Modifier.fillMaxWidth()) {
                // A spacer goes only between blocks, never before the first; a negative gap is
                // clamped to zero.
                blocks.forEachIndexed { index, block ->
                    if (index > 0) Spacer(Modifier.height(MarkdownLayout.gap(block, blocks[index - 1]).coerceAtLeast(0f).dp))
                    // Only the last block grows, and only while live, so earlier blocks keep their
                    // layout as text streams in.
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
    val items = remember(menu, block) { about(menu) { block.copyText } }
    // Everything inside this block reads the block's own menu in place of the outer one.
    CompositionLocalProvider(LocalReplyMenu provides items) {
        BlockBody(block, growing)
    }
}
