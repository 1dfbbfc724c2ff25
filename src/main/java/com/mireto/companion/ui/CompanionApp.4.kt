/*
 * Renders a 44dp tappable voice control whose 34dp face is either a photo from the app assets,
 * cropped to a square and scaled, or a five-bar glyph drawn on a canvas. The photo is built once
 * inside remember. Whether it is null decides both which face is drawn and whether the small
 * corner badge appears. Press state flows from one interaction source into the control's alpha,
 * and the label serves as both click label and content description.
 */
package com.mireto.companion.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.max

// Round voice button that dims while pressed, shows a cover photo or a fallback glyph,
// and adds a badge when the photo is present.
@Composable
fun VoiceButton(label: String, onClick: () -> Unit) {
    // Theme colors from LocalCrystal; stroke, primary, onPrimary and raised are read below.
    val s = LocalCrystal.current
    val ctx = LocalContext.current

    val density = LocalDensity.current
    // Bundled puppy cover, cropped to a square and scaled to the face size.
    // If the asset can't be decoded, fall back to the bars glyph.
    val puppy = remember {
        // Any exception from opening, decoding, cropping or scaling becomes null here. A null
        // result from decodeStream also fails at the width access and ends up null.
        runCatching {
            ctx.assets.open("images/PuppyCover.imageset/PuppyCover.jpg").use { stream ->
                val original = BitmapFactory.decodeStream(stream)
                // PuppyFace.crop is given the source dimensions, and its result supplies the x, y
                // and side of the square cut from the original.
                val sq = PuppyFace.crop(original.width, original.height).let { r ->
                    Bitmap.createBitmap(original, r.x, r.y, r.side, r.side)
                }
                // Matches the 34dp inner box in pixels, so Image draws the bitmap without further
                // resampling. At density 3, for example, this gives 102 px.
                val faceSize = with(density) { 34.dp.roundToPx() }
                Bitmap.createScaledBitmap(sq, faceSize, faceSize, true).asImageBitmap()
            }
        }.getOrNull()
    }

    // Remembered so the same source, and its pressed state, survives recomposition. With
    // indication set to null, the alpha change is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()

    Box(
        modifier = Modifier
            .size(44.dp)
            .alpha(if (pressed) 0.6f else 1f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label }
            .testTag("composerVoice"),
        contentAlignment = Alignment.Center,
    ) {
        // TopStart only places children that set no alignment of their own; the badge overrides it
        // with BottomEnd.
        Box(
            modifier = Modifier.size(34.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (puppy != null) {
                Image(
                    bitmap = puppy,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .border(1.dp, s.stroke, CircleShape),
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(s.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Canvas(modifier = Modifier.size(18.dp)) {
                        // Each factor is a bar's height as a fraction of the canvas height.
                        val bars = listOf(0.25f, 0.625f, 1.0f, 0.5f, 0.125f)
                        // Five bars and four gaps, each as wide as a bar, make nine units. On the
                        // 18dp canvas that is 2dp per bar, with bars starting at 0, 4, 8, 12 and
                        // 16dp, and the last one ending exactly at 18dp.
                        val barWidth = size.width / ((bars.size - 1) * 2 + 1)
                        bars.forEachIndexed { i, factor ->
                            val height = max(barWidth, size.height * factor)
                            // Each bar is centred vertically, and a corner radius of half its
                            // width gives a pill shape. A factor of 0.25 gives a 4.5dp bar with
                            // its top at 6.75dp, and max keeps a bar at least as tall as it is
                            // wide.
                            drawRoundRect(
                                color = s.onPrimary,
                                topLeft = Offset(barWidth * 2 * i, (size.height - height) / 2),
                                size = Size(barWidth, height),
                                cornerRadius = CornerRadius(barWidth / 2),
                            )
                        }
                    }
                }
            }

            // The 4dp offset pushes the 18dp badge partly past the face's bottom-right edge. Its
            // 2dp raised-color ring separates it from the photo.
            if (puppy != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(4.dp, 4.dp)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(s.primary)
                        .border(2.dp, s.raised, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Left without a description because the outer box's semantics already carries
                    // the label.
                    Icon(
                        Icons.Default.GraphicEq,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = s.onPrimary,
                    )
                }
            }
        }
    }
}
