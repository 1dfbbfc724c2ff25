/*
 * Draws a full-screen pairing prompt that is centred horizontally and, through weighted spacers,
 * sits above the vertical middle. It holds no state of its own. Colours come from the theme values
 * in LocalCrystal, and the caller supplies the layout modifier and the click handler. A tap on the
 * button calls onClick directly, with nothing else happening in between.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

// The pairing screen shown before a Mac is linked, with its heading,
// explanatory text and the button that starts pairing.
@Composable
internal fun RemotePairView(onClick: () -> Unit, modifier: Modifier) {
    // Text uses c.text or c.secondary, and the button uses c.primary with c.onPrimary on top of
    // it, so the theme controls every colour here except the circle's fill.
    val c = LocalCrystal.current
    // Held in p so the button's visible label and its accessibility description are always the
    // same string.
    val p = L("Pair a Mac")
    Column(
        modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Together with the 2f spacer at the bottom, this splits any spare height 1:2. For
        // example, 300dp of free space puts 100dp above the content and 200dp below it.
        Spacer(Modifier.weight(1f))
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(ios.controlFill),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null description, so screen readers skip it and the heading that
            // follows carries the meaning.
            Icon(
                Icons.Outlined.LaptopMac,
                contentDescription = null,
                modifier = Modifier.size(33.dp),
                tint = c.text,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            L("Reach your Mac from here"),
            color = c.text,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 29.sp,
            // Marks the title as a heading for accessibility services.
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(12.dp))
        Text(
            L("Pair a Mac to use its agents, projects and chats from your Android."),
            color = c.secondary,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp,
        )
        Spacer(Modifier.height(22.dp))
        PressButton(
            onClick,
            // A single accessibility label for the button; the row inside clears its own semantics.
            Modifier
                .height(50.dp)
                .clip(CircleShape)
                .background(c.primary)
                .semantics { contentDescription = p },
        ) {
            // Without the cleared semantics, a screen reader would announce this row's text as
            // well as the button's description p, which would say the same words twice.
            Row(
                Modifier.clearAndSetSemantics { }.padding(horizontal = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.QrCode2,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = c.onPrimary,
                )
                Text(p, color = c.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Sits 16dp under the button and uses smaller 13sp text, so it reads as a hint that
        // belongs to the button rather than as more body copy.
        Spacer(Modifier.height(16.dp))
        Text(
            L("On your Mac, open Mireto Settings, then Connections, to show a pairing code."),
            color = c.secondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        // This spacer has twice the weight of the top one; changing either weight moves the whole
        // block up or down.
        Spacer(Modifier.weight(2f))
    }
}
