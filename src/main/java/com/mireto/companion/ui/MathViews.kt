/*
 * Turns LaTeX formulas into bitmaps through MathRender and places them in Compose text, either
 * inline in a paragraph or as a standalone block. inlineMath builds one render request per math
 * span and gets the images from rememberMath. It then rebuilds the AnnotatedString with
 * placeholders whose size and vertical offset come from mathRoom, and the Text overload here draws
 * the resulting MathText. MathBlock shows raw source until its content is done, then a
 * display-mode image with a long-press copy menu. In both paths the LaTeX source stays visible
 * until its image exists.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.InlineStyle
import com.mireto.companion.data.InlineText
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Stroked 24-unit icon for the copy menu item; lazy, so the vector is built once on first use
 * rather than when the file loads.
 */
private val FunctionGlyph: ImageVector by lazy {
    ImageVector.Builder("Function", 24.dp, 24.dp, 24f, 24f).apply {
        val p = SolidColor(Color.Black)
        addPath(PathBuilder().apply {
            moveTo(10.5f, 5.2f)
            curveTo(9.6f, 4.4f, 8.0f, 4.6f, 7.6f, 6.2f)
            lineTo(5.6f, 17.4f)
            curveTo(5.2f, 19.2f, 3.8f, 19.6f, 2.8f, 18.8f)
            moveTo(5.2f, 9.5f); lineTo(10.0f, 9.5f)
            moveTo(13.3f, 7.5f)
            curveTo(11.9f, 9.6f, 11.9f, 14.4f, 13.3f, 16.5f)
            moveTo(14.8f, 9.8f); lineTo(18.4f, 14.2f)
            moveTo(18.4f, 9.8f); lineTo(14.8f, 14.2f)
            moveTo(19.9f, 7.5f)
            curveTo(21.3f, 9.6f, 21.3f, 14.4f, 19.9f, 16.5f)
        }.nodes, stroke = p, strokeLineWidth = 1.6f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    }.build()
}

/**
 * Rendered images for [list]: cached ones right away, the rest rendered one
 * after another and published together. Entries stay null until then — the
 * caller shows source meanwhile.
 */
@Composable
private fun rememberMath(
    list: List<MathRender.Request>,
): List<MathImage?> {
    // Keyed on list, so a different request list starts over from whatever MathRender has cached
    // instead of keeping images for the old list.
    val results = remember(list) {
        mutableStateOf<List<MathImage?>>(list.map { MathRender.cached(it) })
    }
    LaunchedEffect(list) {
        // When every entry came from the cache there is nothing to render, and the full list is
        // left as it is.
        if (results.value.all { it != null }) return@LaunchedEffect
        // Renders every request, cached ones included, and assigns the list once so all formulas
        // appear in the same recomposition.
        results.value = list.map { MathRender.image(it) }
    }
    return results.value
}

@Composable
fun Text(text: MathText, modifier: Modifier = Modifier, style: TextStyle) {
    // Passing the content map lets the placeholder ids in the text resolve to their images.
    Text(text.text, modifier, inlineContent = text.content, style = style)
}

/**
 * Replaces the math spans of [parsed] in [styled] with inline images. Spans
 * whose image isn't ready keep their source text. With [fit], wide formulas
 * are scaled down to the window width less 96dp (at least 100dp).
 */
@Composable
fun inlineMath(styled: AnnotatedString, parsed: InlineText, style: TextStyle, fit: Boolean = true): MathText {
    // Only math spans count; their order here fixes the index that ties each span to its request,
    // its image and its "math" id.
    val spans = remember(parsed) { parsed.spans.filter { it.style is InlineStyle.Math } }
    // With no formulas, the styled string comes back unchanged and nothing is rendered.
    if (spans.isEmpty()) return MathText(styled)
    val density = LocalDensity.current
    // An unspecified style color falls back to the theme text color, so the bitmap gets a concrete
    // ink color.
    val textColor = style.color.takeIf { it != Color.Unspecified } ?: LocalCrystal.current.text
    // An unspecified size is treated as 16sp; fontPx sets both the render size and the em
    // conversion of each placeholder.
    val fontPx = with(density) {
        (if (style.fontSize == TextUnit.Unspecified) 16.sp else style.fontSize).toPx()
    }
    val requests = spans.map { span ->
        // Innermost colored span covering the formula, if any.
        val colored = styled.spanStyles.lastOrNull {
            it.start <= span.start && it.end >= span.end && it.item.color != Color.Unspecified
        }
        MathRender.Request((span.style as InlineStyle.Math).span.latex.trim(), fontPx,
            density.density, (colored?.item?.color ?: textColor).toArgb(), display = false)
    }
    val images = rememberMath(requests)
    // Window width in dp less 96, floored at 100: a 360dp window gives 264, and a 150dp one gives
    // 100.
    val maxWidth = max(100f, with(density) { LocalWindowInfo.current.containerSize.width.toDp() }.value - 96)
    return remember(styled, spans, images, fit, maxWidth, fontPx) {
        // Platform font metrics at the same pixel size supply the negative ascent and the descent
        // that mathRoom aligns against.
        val metrics = Paint().apply { textSize = fontPx }.fontMetricsInt
        val content = HashMap<String, InlineTextContent>()
        val placeholders = ArrayList<AnnotatedString.Range<Placeholder>>()
        val builder = AnnotatedString.Builder()
        var cursor = 0
        spans.forEachIndexed { index, span ->
            val image = images[index]
            // A span without an image keeps its source, copied later with the text around it. A
            // span starting before the cursor overlaps one already replaced, so its text is
            // already gone.
            if (image != null && span.start >= cursor) {
                builder.append(styled.subSequence(cursor, span.start))
                // image.width is compared with maxWidth in dp. A width of 528 against 264 gives a
                // scale of 0.5, and narrower formulas keep 1. max(1f, …) avoids dividing by a zero
                // width.
                val scale = if (fit) min(1f, maxWidth / max(1f, image.width)) else 1f
                val w = ceil(image.bitmap.width * scale).toInt()
                val h = ceil(image.bitmap.height * scale).toInt()
                // The ascent goes to scaled pixels, so ascent plus h - ascent equals h, the drawn
                // height that mathRoom splits around the baseline.
                val ascent = (image.ascent * density.density * scale).roundToInt()
                val (align, slot, top) = mathRoom(ascent, h - ascent, metrics.ascent, metrics.descent)
                // Placeholder sizes are in em of the current font, so pixels are divided by
                // fontPx: 792px at a 48px font is 16.5em.
                val placeholder = Placeholder((w / fontPx).em, (slot / fontPx).em, align)
                val id = "math$index"
                val start = builder.length
                // The formula source becomes the alternate text of the placeholder, and the
                // recorded range covers exactly that text.
                builder.appendInlineContent(id, (span.style as InlineStyle.Math).span.source)
                // Ranges use builder offsets, which drift from styled offsets once earlier
                // formulas are replaced.
                placeholders.add(AnnotatedString.Range(placeholder, start, builder.length))
                content[id] = InlineTextContent(placeholder) {
                    Canvas(Modifier.fillMaxSize()) {
                        // The bitmap is drawn top pixels down inside the slot so its baseline
                        // meets the text baseline, scaled to w by h.
                        drawImage(image.bitmap, dstOffset = IntOffset(0, top), dstSize = IntSize(w, h))
                    }
                }
                // Moving the cursor past the span drops its source text from the output.
                cursor = span.end
            }
        }
        // Appends the text after the last replaced formula; with none replaced, this copies all of
        // styled.
        builder.append(styled.subSequence(cursor, styled.length))
        MathText(builder.toAnnotatedString(), content, placeholders)
    }
}

/**
 * Block math: the rendered formula once [done], the raw LaTeX source until
 * then. Long-press opens a menu to copy the LaTeX.
 */
@Composable
fun MathBlock(latex: String, done: Boolean, body: TextStyle, raw: TextStyle) {
    val crystal = LocalCrystal.current
    val density = LocalDensity.current
    val context = LocalContext.current
    var showMenu by remember { mutableStateOf(false) }
    val menu = LocalReplyMenu.current
    val copyLabel = L("Copy LaTeX")
    val accessibilityLabel = fill(L("Formula: %@"), latex)
    // as? and ?. make copying a no-op when no ClipboardManager comes back.
    val copyLatex: () -> Unit = {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("LaTeX", latex))
    }
    // Rendering is requested only once done is true; before that, image stays null.
    val image = if (!done) null else rememberMath(listOf(
        MathRender.Request(latex.trim(), with(density) { body.fontSize.toPx() },
            density.density, crystal.text.toArgb(), display = true),
    )).first()
    if (image == null) {
        // The raw source still carries the formula label for screen readers while rendering is
        // pending.
        Text(latex, Modifier.fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 6.dp)
            .semantics { contentDescription = accessibilityLabel }
            , style = raw)
        return
    }
    // Long-press opens the menu; the formula itself scrolls horizontally inside.
    Box(Modifier.fillMaxWidth()
        .combinedClickable(onLongClickLabel = copyLabel,
            onLongClick = { showMenu = true }, onClick = {})
        .semantics(mergeDescendants = false) {
            // The label and actions on the Box give screen readers copy and reply actions without
            // a long press.
            contentDescription = accessibilityLabel
            customActions = listOf(CustomAccessibilityAction(copyLabel) {
                copyLatex()
                true
            }) + replyCustomActions(menu)
        }, contentAlignment = Alignment.TopStart) {
        // Centered arrangement keeps narrow formulas in the middle, while the scroll lets wide
        // ones pan instead of shrinking as inline ones do.
        Row(Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 0.dp, vertical = 6.dp)
            , horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // Bitmap pixels are converted to dp so the image draws at 1:1 pixel size; its
            // description is null because the Box holds the label.
            Image(image.bitmap, null, Modifier.size(
                with(density) { image.bitmap.width.toDp() },
                with(density) { image.bitmap.height.toDp() }))
        }
        // Every item closes the menu; the copy item then writes the LaTeX to the clipboard.
        IosMenu(showMenu, { showMenu = false }) {
            IosMenuItem(copyLabel, { showMenu = false; copyLatex() }, icon = FunctionGlyph)
            ReplyMenuItems(menu) { showMenu = false }
        }
    }
}

/**
 * Placeholder alignment, slot height and the image's top offset inside the
 * slot for a formula with ascent [a] and descent [d] in a font with ascent
 * [fa] (negative) and descent [fd].
 */
fun mathRoom(a: Int, d: Int, fa: Int, fd: Int): Triple<PlaceholderVerticalAlign, Int, Int> {
    // Ascent fits within the font's: hang from the text top, pushed down to the baseline.
    if (a <= -fa) return Triple(PlaceholderVerticalAlign.TextTop, d - fa, -fa - a)
    // Descent fits within the font's: sit on the text bottom.
    if (d <= fd) return Triple(PlaceholderVerticalAlign.TextBottom, a + fd, 0)
    // Taller than the font both ways: center a slot on the font and grow it
    // until it covers both ends of the formula.
    var extent = max(a * 2 + fa + fd, d * 2 - fa - fd)
    // The starting extent is the smallest slot centered on the font's middle that reaches a above
    // and d below. For example, fa=-40, fd=10, a=50, d=30 gives max(70, 90)=90, then top=-60,
    // covering -50 to 30, so the slot is 90 and the offset is 10.
    while (true) {
        // Integer division rounds toward zero, so top can land one above the exact center; the
        // check then fails and extent grows by one.
        val top = (fa + fd - extent) / 2
        if (top <= -a && top + extent >= d) {
            // -a - top is how far the formula's top lies below the slot's top.
            return Triple(PlaceholderVerticalAlign.TextCenter, extent, -a - top)
        }
        extent++
    }
}
