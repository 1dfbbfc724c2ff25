/*
 * Compose UI for switching the active avatar character: a round face, a grid card, a menu of
 * sectioned rows with an in-place "more" list, and a popover grid of cards. Pictures come from the
 * CharacterCovers cache first and otherwise load on Dispatchers.IO inside produceState, reloading
 * whenever AvatarCovers.changed emits or the pixel size changes. Both the menu and the popover
 * call library.refresh() each time they open and read characters, selected and problem from the
 * library. Every tap goes through AvatarSwitch.choose with a Via naming the surface and a haptic
 * that stays silent when LocalHapticsEnabled is off.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarCovers
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A key-tap haptic, silent when haptics are turned off. */
@Composable
private fun rememberSwitchHaptic(): () -> Unit {
    val haptics = LocalHapticFeedback.current
    val enabled = LocalHapticsEnabled.current
    // Keyed on enabled and haptics so the lambda is rebuilt when either changes; otherwise callers
    // get the same callback across recompositions.
    return remember(enabled, haptics) {
        {
            if (enabled) {
                haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
            }
        }
    }
}

/** The character's round face, taken from the cover cache or loaded off the main thread. */
@Composable
fun CharacterFace(slug: String, side: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The cache key is the pixel size actually drawn, so the same slug at another size or density
    // is a separate entry; for example 28.dp at density 2.0 gives 56 px.
    val pixels = with(LocalDensity.current) { side.roundToPx() }
    // Only used as a produceState key: any new value restarts the producer, so a changed cover is
    // picked up without a new slug or size.
    val coversChanged by AvatarCovers.changed.collectAsState()
    // The initial value is read from the cache synchronously, so a cached face appears in the
    // first frame instead of after a coroutine hop.
    val face by produceState<ImageBitmap?>(
        CharacterCovers.cachedFace(slug, pixels),
        slug,
        pixels,
        coversChanged
    ) {
        // The cache is checked again because a restarted producer does not re-apply the initial
        // value; on a miss the load runs on IO to keep decoding off the main thread, and a null
        // result simply draws nothing.
        value = CharacterCovers.cachedFace(slug, pixels)
            ?: withContext(Dispatchers.IO) { CharacterCovers.face(context, slug, pixels) }
    }
    // The Box takes the full side even while face is null, so the layout does not shift when the
    // image arrives.
    Box(modifier.size(side)) {
        face?.let {
            Image(
                it,
                null,
                Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/** One grid card; a tap runs [AvatarSwitch.choose] and reports its outcome to [chosen]. */
@Composable
fun AvatarSwitchCard(
    character: AvatarLibrary.Character,
    selected: Boolean,
    via: AvatarSwitch.Via,
    library: AvatarLibrary,
    modifier: Modifier = Modifier,
    chosen: (AvatarSwitch.Outcome) -> Unit = {}
) {
    val crystal = LocalCrystal.current
    val lookup = rememberLookup()
    val haptic = rememberSwitchHaptic()
    // Only the selected card passes Chosen.Held; the click lambda hands whatever choose returns to
    // chosen, and the test tag carries the character id so a single card can be found.
    AvatarSheetCell(
        16.dp,
        if (selected) AvatarSheetCell.Chosen.Held else null,
        { chosen(AvatarSwitch.choose(character, via, library, haptic)) },
        modifier.height(AvatarSwitch.CARD_HEIGHT.dp).testTag("avatarCard:" + character.id),
        label = character.name,
        value = character.summary(selected, lookup)
    ) {
        // The bottom padding is 2 dp larger than the other sides, leaving room under the one-line
        // name.
        Column(
            Modifier.fillMaxSize().padding(4.dp, 4.dp, 4.dp, 6.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            CharacterCardPicture(character, selected)
            // The heavier weight repeats the selection in the text as well as in the check badge;
            // one line with ellipsis keeps every card the same height.
            Text(
                character.name,
                Modifier.fillMaxWidth(),
                color = crystal.text,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 14.33.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Draws a card's picture: the cropped bust, a check badge when selected, a download badge when a
 * tap would start a download, and a progress ring while downloading, with the bust dimmed to 55%
 * during the download.
 */
@Composable
private fun CharacterCardPicture(character: AvatarLibrary.Character, selected: Boolean) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val crystal = LocalCrystal.current
    val state = character.state
    // Non-null only in the Downloading state; it both dims the bust and suppresses the download
    // badge, so the badge and the ring never show together.
    val downloading = state as? AvatarLibrary.State.Downloading
    // States in which a tap would start a download.
    val offersDownload = state is AvatarLibrary.State.Available ||
        state == AvatarLibrary.State.Locked ||
        (state is AvatarLibrary.State.Update && !character.usable)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(AvatarSwitch.PICTURE_HEIGHT.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ios.neutralFill)
    ) {
        // The width is already in pixels from the constraints, while the fixed PICTURE_HEIGHT is
        // converted, so the cache key matches the drawn bitmap.
        val width = constraints.maxWidth
        val height = with(density) { AvatarSwitch.PICTURE_HEIGHT.dp.roundToPx() }
        val coversChanged by AvatarCovers.changed.collectAsState()
        // Same cache-then-IO pattern as CharacterFace, keyed on id, both pixel sizes and the
        // covers change signal.
        val bust by produceState<ImageBitmap?>(
            CharacterCovers.cachedBust(character.id, width, height),
            character.id,
            width,
            height,
            coversChanged
        ) {
            value = CharacterCovers.cachedBust(character.id, width, height)
                ?: withContext(Dispatchers.IO) {
                    CharacterCovers.bust(context, character.id, width, height)
                }
        }
        bust?.let {
            Image(
                it,
                null,
                Modifier.fillMaxSize().alpha(if (downloading != null) 0.55f else 1f),
                contentScale = ContentScale.Crop
            )
        }
        // The check sits top-right and the download arrow bottom-right, so a selected character
        // that also offers a download shows both without overlap.
        if (selected) {
            PictureBadge(
                Icons.Filled.CheckCircle,
                crystal.blue,
                Modifier.align(Alignment.TopEnd).padding(top = 5.dp, end = 5.dp)
            )
        }
        if (offersDownload && downloading == null) {
            PictureBadge(
                Icons.Filled.ArrowCircleDown,
                crystal.blue,
                Modifier.align(Alignment.BottomEnd).padding(end = 5.dp, bottom = 5.dp)
            )
        }
        if (downloading != null) {
            // The fraction comes straight from the Downloading state; the ring is centred over the
            // dimmed bust at 30 dp.
            DownloadRing(
                downloading.fraction,
                {},
                Modifier.align(Alignment.Center).size(30.dp),
                true,
                false
            )
        }
    }
}

/**
 * A white circular disc behind a tinted icon, so the badge stays readable over any picture.
 */
@Composable
private fun PictureBadge(icon: ImageVector, tint: Color, modifier: Modifier) {
    Box(
        modifier.size(20.dp).clip(CircleShape).background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
    }
}

/** The avatar menu; the "more" element unfolds in place into its characters. */
@Composable
fun AvatarSwitchMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    library: AvatarLibrary,
    openSettings: (() -> Unit)?
) {
    val lookup = rememberLookup()
    val haptic = rememberSwitchHaptic()
    var more by remember { mutableStateOf(false) }
    // Runs on every change of expanded but acts only on opening: it returns the menu to the top
    // level and refreshes the library.
    LaunchedEffect(expanded) {
        if (!expanded) return@LaunchedEffect
        more = false
        library.refresh()
    }
    val selected = library.selected
    // Rebuilt on each recomposition from the current characters and selection; the flag says
    // whether a settings entry can be offered, since openSettings may be null.
    val elements = AvatarSwitch.menuElements(library.characters, selected, openSettings != null)
    // The menu is dismissed before choose runs, and the outcome is ignored here, unlike in the
    // popover.
    val choose: (AvatarLibrary.Character) -> Unit = { character ->
        onDismiss()
        AvatarSwitch.choose(character, AvatarSwitch.Via.CallPanelMenu, library, haptic)
    }
    IosMenu(expanded, onDismiss, Modifier.testTag("avatarSwitchMenu")) {
        // Only the first More element is used for the unfolded view.
        val moreElement = elements.filterIsInstance<AvatarSwitch.MenuElement.More>().firstOrNull()
        // If more is set but no More element exists any longer, the top level is shown instead of
        // an empty list.
        if (more && moreElement != null) {
            IosMenuBack(L(moreElement.title), { more = false })
            // Computed per list, so a check column is kept only where that list contains the
            // selected character.
            val reservesCheck = moreElement.characters.any { it.id == selected }
            for (character in moreElement.characters) {
                AvatarSwitchRow(character, selected, reservesCheck, lookup) { choose(character) }
            }
        } else {
            // A separator goes between elements, never before the first one.
            elements.forEachIndexed { index, element ->
                if (index > 0) {
                    IosMenuSeparator()
                }
                when (element) {
                    is AvatarSwitch.MenuElement.Section -> {
                        IosMenuHeader(L(element.title))
                        val reservesCheck = element.characters.any { it.id == selected }
                        for (character in element.characters) {
                            AvatarSwitchRow(character, selected, reservesCheck, lookup) { choose(character) }
                        }
                    }
                    is AvatarSwitch.MenuElement.More -> IosMenuItem(
                        L(element.title),
                        { more = true },
                        icon = IosGlyphs.arrowDownCircle,
                        submenu = true
                    )
                    is AvatarSwitch.MenuElement.Settings -> IosMenuItem(
                        L(element.title),
                        {
                            // Dismissed first, so the menu is closed before settings open.
                            onDismiss()
                            openSettings?.invoke()
                        },
                        icon = Icons.Outlined.Settings
                    )
                }
            }
        }
    }
}

/**
 * One menu row: an optional check column, the name with an optional subtitle, and a 28 dp face;
 * whether it is clickable and what the subtitle says come from AvatarSwitch.enabled and
 * AvatarSwitch.subtitle, given onStage as the selected id.
 */
@Composable
private fun AvatarSwitchRow(
    character: AvatarLibrary.Character,
    onStage: String,
    reservesCheck: Boolean,
    lookup: (String) -> String,
    onClick: () -> Unit
) {
    val crystal = LocalCrystal.current
    val isOnStage = character.id == onStage
    val enabled = AvatarSwitch.enabled(character, onStage)
    val subtitle = AvatarSwitch.subtitle(character, onStage, lookup)
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (pressed) {
                    // A background with red below 0.5 counts as dark, giving 8% of the text
                    // colour; lighter backgrounds get 5%.
                    crystal.text.copy(alpha = if (crystal.background.red < 0.5f) 0.08f else 0.05f)
                } else {
                    Color.Transparent
                }
            )
            .clickable(interaction, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { if (isOnStage) selected = true }
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .alpha(if (enabled) 1f else 0.35f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The check column is kept when a sibling row shows a check, so names stay aligned.
        if (isOnStage || reservesCheck) {
            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                if (isOnStage) {
                    Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = crystal.text)
                }
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                character.name,
                color = crystal.text,
                fontSize = 17.sp,
                lineHeight = 22.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            subtitle?.let {
                Text(
                    it,
                    color = crystal.secondary,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        CharacterFace(character.id, 28.dp)
    }
}

/** The avatar popover: a header and the characters as a three-column grid of cards. */
@Composable
fun AvatarSwitchPopover(
    expanded: Boolean,
    onDismiss: () -> Unit,
    library: AvatarLibrary,
    openSettings: (() -> Unit)?
) {
    val crystal = LocalCrystal.current
    // Only opening triggers a refresh; unlike the menu there is no sub-state to reset.
    LaunchedEffect(expanded) {
        if (expanded) {
            library.refresh()
        }
    }
    val characters = library.characters
    val problem = library.problem
    val selected = library.selected
    // The popover passes its fixed width and maximum height, so a long grid is held to that
    // height.
    IosMenu(
        expanded,
        onDismiss,
        Modifier.testTag("avatarSwitchPopover"),
        AvatarSwitch.POPOVER_WIDTH.dp,
        AvatarSwitch.POPOVER_MAX_HEIGHT.dp,
    ) {
        Row(
            Modifier.fillMaxWidth().height(40.dp).padding(start = 14.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                L("Avatar"),
                Modifier.weight(1f).semantics { heading() },
                color = crystal.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            if (openSettings != null) {
                // Read here because the semantics block cannot call composable functions.
                val description = L("Avatar Settings")
                Text(
                    L("Settings"),
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button) {
                            // Dismissed before openSettings, matching the menu's settings entry.
                            onDismiss()
                            openSettings()
                        }
                        .semantics { contentDescription = description }
                        .padding(horizontal = 2.dp, vertical = 4.dp),
                    color = crystal.blue,
                    fontSize = 15.sp
                )
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // An empty list shows a loading note; any problem is still shown below it.
            if (characters.isEmpty()) {
                SwitchNote(L("Loading\u2026"))
            } else {
                // chunked(3) makes rows of at most three; for example 7 characters give rows of 3,
                // 3 and 1, and the last row gets two spacers.
                for (row in characters.chunked(3)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (character in row) {
                            AvatarSwitchCard(
                                character,
                                character.id == selected,
                                AvatarSwitch.Via.CallPanelGrid,
                                library,
                                Modifier.weight(1f)
                            ) {
                                // Only a Select outcome closes the popover; any other outcome
                                // leaves it open.
                                if (it == AvatarSwitch.Outcome.Select) {
                                    onDismiss()
                                }
                            }
                        }
                        // Pad a short last row so its cards keep the grid width.
                        repeat(3 - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            // Shown after the grid or the loading note whenever the library reports a problem.
            problem?.let { SwitchNote(it) }
        }
    }
}

/**
 * Secondary-coloured small text for the loading and problem notes.
 */
@Composable
private fun SwitchNote(text: String) {
    Text(
        text,
        color = LocalCrystal.current.secondary,
        fontSize = 13.sp,
        lineHeight = 15.67.sp
    )
}
