/*
 * Draws a popup card that lists where a chat can run, then a divider and a row for pairing or
 * connecting a Mac. Each entry in model.runsOnPlaces becomes one RunsOnRow: a place with no
 * pairingId is treated as the node, and any other place as a Mac. Every row's click calls close
 * first and then acts on the model. The caller sets the width, and the card's height is capped at
 * 560dp, with content beyond that scrolling.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.theme.LocalCrystal

/**
 * The caller supplies close, which every row runs before its own action, so picking any entry also
 * dismisses the card.
 */
@Suppress("DEPRECATION")
@Composable
internal fun RunsOnMenuCard(model: AppModel, close: () -> Unit, width: Dp) {
    val c = LocalCrystal.current
    // Reads ios into a local of the same name, so the modifier chain uses that local value.
    val ios = ios
    val shape = RoundedCornerShape(20.dp)
    val shadowColor = menuShadow
    // The modifier order matters here. The shadow comes before clip so it is not cut off, and clip
    // comes before background so the corners are rounded. heightIn comes before verticalScroll so
    // the content scrolls inside the 560dp cap, and padding comes last so it sits inside the
    // scrolled area.
    Column(
        modifier = Modifier
            .width(width)
            .shadow(18.dp, shape, ambientColor = shadowColor, spotColor = shadowColor)
            .clip(shape).background(ios.menu)
            .border(1.dp, c.stroke, shape)
            // swallows touches so they don't reach what lies behind the card
            .pointerInput(Unit) { }
            .heightIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L("Run this chat on"),
            modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp)
                .semantics { heading() },
            color = c.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)

        // run-destination rows
        model.runsOnPlaces.forEach { place ->
            val isNode = place.pairingId == null
            // A place with a null pairingId gets the phone icon, and any other place gets the
            // laptop icon.
            val icon = if (isNode) Icons.Outlined.Smartphone else Icons.Outlined.LaptopMac
            // node name localised; Mac names are user data (raw)
            val title = if (isNode) L(place.name) else place.name
            // The click lambda is remembered against close, model, place and isNode. A new place
            // object therefore gets a fresh lambda instead of one holding the old place.
            RunsOnRow(
                icon = icon, filled = true, title = title, detail = L(place.detail),
                dot = place.presence?.dotColor(), selected = place.selected,
                minHeight = 58.dp,
                onClick = remember(close, model, place, isNode) {
                    {
                        // The card closes even when the Mac branch below finds no pairing whose
                        // pairingId matches. In that case nothing else happens.
                        close()
                        if (isNode) model.runNewChats(true)
                        else model.pairings.firstOrNull { it.pairingId == place.pairingId }?.let { model.switchMac(it) }
                    }
                },
            )
        }

        // hairline
        Box(Modifier.padding(horizontal = 10.dp, vertical = 6.dp).fillMaxWidth().height(1.dp).background(c.stroke))

        // connect / pair
        RunsOnRow(
            icon = Icons.Outlined.QrCode2,
            filled = false,
            title = L(if (model.paired) "Pair another Mac" else "Connect a Mac"),
            detail = if (model.paired) null else L("Use your Mac's apps, files and agents"),
            dot = null,
            selected = false,
            minHeight = 52.dp,
            onClick = remember(close, model) {
                { close(); model.sheet = "pair" }
            },
        )
    }
}
