/*
 * Draws the plus menu as a fixed-width rounded card with a row of three attachment tiles, then a
 * "Cloud tools" header and three tool toggle rows. All state comes from the caller: remaining and
 * pickers decide whether each tile is enabled, and web, links and images give each toggle its
 * current value. Taps only report back through callbacks. A tile calls close and then its picker,
 * and a toggle calls setTool with that tool's string key and the new value.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.DraftSlots
import com.mireto.companion.theme.LocalCrystal

// The plus menu card: attachment tiles on top, cloud tool toggles below.
@Composable
internal fun PlusMenuCard(
    remaining: Int,
    pickers: DraftPickers,
    web: Boolean,
    links: Boolean,
    images: Boolean,
    setTool: (String, Boolean) -> Unit,
    close: () -> Unit,
    width: androidx.compose.ui.unit.Dp,
) {
    // The crystal theme is read once here; its stroke colour draws the card border, and its
    // secondary colour tints both header texts and the glyph.
    val c = LocalCrystal.current
    // Fill comes from the iOS palette, the shadow colour from the shared menu shadow.
    val ios = com.mireto.companion.ui.ios
    // One shape drives the shadow, clip and border, so all three follow the same 22dp outline.
    val shape = RoundedCornerShape(22.dp)
    val shadow = menuShadow
    // Modifier order matters here. The shadow comes before the clip so the clip does not cut it
    // off, and the clip comes before the background so the fill takes the rounded corners. Padding
    // comes last, so it insets the content but not the shadow or the border.
    Column(
        modifier = Modifier
            .testTag("plusMenu")
            .width(width)
            .shadow(12.dp, shape, ambientColor = shadow, spotColor = shadow)
            .clip(shape)
            .background(ios.menu)
            .border(1.dp, c.stroke, shape)
            // Swallow background taps so touches on empty menu area don't
            // fall through to what lies beneath the card.
            .pointerInput(Unit) { detectTapGestures {} }
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row — attachment tiles. Each is dimmed when DraftSlots says it
        // can't be used; a tap closes the menu, then opens its picker.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The camera tile is the only one that passes true as the first tileEnabled argument.
            // All three tiles pass the same remaining count and hasCamera flag, so they differ
            // only in that first flag. Each tile gets the RowScope as its first argument.
            PlusTile(
                this,
                Icons.Outlined.PhotoCamera,
                "Camera",
                enabled = DraftSlots.tileEnabled(true, remaining, pickers.hasCamera),
                onClick = { close(); pickers.camera() },
            )
            // onClick runs close() before the picker, so the menu is dismissed before photos() is
            // called; the Files tile below uses the same order.
            PlusTile(
                this,
                Icons.Outlined.PhotoLibrary,
                "Photos",
                enabled = DraftSlots.tileEnabled(false, remaining, pickers.hasCamera),
                onClick = { close(); pickers.photos() },
            )
            PlusTile(
                this,
                Icons.Outlined.AttachFile,
                "Files",
                enabled = DraftSlots.tileEnabled(false, remaining, pickers.hasCamera),
                onClick = { close(); pickers.files() },
            )
        }
        // "Cloud tools" section.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 14.dp, end = 8.dp, bottom = 4.dp)
                .testTag("plusToolsHeader"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Cloud tools",
                color = c.secondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 15.67.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // The weighted spacer is measured after the unweighted children and takes the leftover
            // width. This pushes the glyph and cost label to the right edge while "Cloud tools"
            // stays on the left.
            Spacer(modifier = Modifier.weight(1f))
            // Cylinder-split glyph, tinted like the label beside it.
            androidx.compose.material3.Icon(
                imageVector = CylinderSplit,
                contentDescription = null,
                modifier = Modifier.size(11.dp, 13.dp),
                tint = c.secondary,
            )
            // Like the header label, this text stays on one unwrapped line and ends in an ellipsis
            // if the row runs out of width.
            Text(
                "Uses Cloud points",
                color = c.secondary,
                fontSize = 12.sp,
                lineHeight = 14.33.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        // The lambda forwards the toggle's new Boolean (it) together with the fixed key
        // "web_search". setTool tells the three tools apart only by these string keys, so renaming
        // a key changes which tool the caller updates.
        PlusToolRow(
            Icons.Outlined.Language,
            "Web search",
            "Look things up on the web",
            web,
            { setTool("web_search", it) },
        )
        PlusToolRow(
            Icons.Outlined.Link,
            "Read links",
            "Open pages you paste in",
            links,
            { setTool("read_link", it) },
        )
        // This row is bound to the images flag and reports changes under "create_image". It is the
        // last item in the column, directly above the card's bottom padding.
        PlusToolRow(
            Icons.Outlined.AddPhotoAlternate,
            "Create images",
            "Draw what you describe",
            images,
            { setTool("create_image", it) },
        )
    }
}
