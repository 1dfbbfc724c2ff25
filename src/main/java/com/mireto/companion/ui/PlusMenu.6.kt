/*
 * Shows a 44dp plus button that opens a dropdown of attachment sources, with each entry closing
 * the menu and launching the matching picker from rememberDraftPickers. The button only sets the
 * open flag, and the menu shows only while that flag and enabled are both true.
 */
package com.mireto.companion.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.DraftSlots
import com.mireto.companion.theme.LocalCrystal

@Composable
fun MacPlusButton(
    enabled: Boolean,
    remaining: Int,
    attach: (Uri, Boolean) -> Unit,
    problem: (String) -> Unit,
    openAtStart: Boolean = false,
) {
    val crystal = LocalCrystal.current
    // remaining and the attach and problem callbacks go straight to the pickers; this composable
    // never calls attach or problem itself.
    val pickers = rememberDraftPickers(remaining, true, attach, problem)
    // openAtStart only seeds the first value, because remember has no key and later changes to the
    // parameter are ignored.
    var open by remember { mutableStateOf(openAtStart) }
    // The menu shares the button's Box so it is anchored to the 44dp tap target.
    Box(contentAlignment = Alignment.TopStart) {
        PressButton({ open = true }, Modifier.size(44.dp).testTag("macPlus"), enabled, 0.35f) {
            Icon(IosGlyphs.plus, L("Add photos, files and tools"), Modifier.size(26.dp), tint = crystal.text)
        }
        // If enabled turns false while the menu is open, the menu hides but open stays true, so
        // re-enabling shows it again.
        IosMenu(expanded = open && enabled, onDismissRequest = { open = false }) {
            // The entries depend on pickers.hasCamera, and they are drawn in the reverse of
            // macMenu's order.
            for (pick in DraftSlots.macMenu(pickers.hasCamera).asReversed()) {
                when (pick) {
                    // Each onClick sets open to false before it calls its picker.
                    DraftSlots.MacPick.PHOTOS -> IosMenuItem(
                        title = L("Photo Library"),
                        icon = Icons.Outlined.PhotoLibrary,
                        onClick = { open = false; pickers.photos() },
                    )
                    DraftSlots.MacPick.CAMERA -> IosMenuItem(
                        title = L("Take Photo"),
                        icon = Icons.Outlined.PhotoCamera,
                        onClick = { open = false; pickers.camera() },
                    )
                    DraftSlots.MacPick.FILES -> IosMenuItem(
                        title = L("Choose File"),
                        icon = Icons.Outlined.Folder,
                        onClick = { open = false; pickers.files() },
                    )
                }
            }
        }
    }
}
