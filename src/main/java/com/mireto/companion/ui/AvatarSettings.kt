/*
 * Builds the Settings › Avatar page and the single-photo page from two shared stores.
 * AvatarLibrary supplies characters, the selection, any problem and the bytes on disk, and carries
 * out refresh, download, cancel and delete. AvatarKeepsakes supplies the photo list, which is
 * re-read on the IO dispatcher each time its photosChanged flow emits. Deletes from the carousel
 * or the storage rows only set a pending character; the library delete runs after the user
 * confirms in the alert. The photo page shows whatever AvatarPhotoHolder.photo holds, so that must
 * be set before the page opens. Deleting a photo clears the holder and pops the page.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.data.AvatarKeepsakes
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.remote.MediaFormat
import com.mireto.companion.theme.LocalCrystal
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Side, in pixels, that grid photos are decoded at. */
private const val THUMBNAIL_SIDE = 540

/** Side, in pixels, that the photo page decodes its photo at. */
private const val FULL_SIDE = 1400

/**
 * The Settings › Avatar page (`"avatar"`): the character carousel with download, update and
 * delete, the avatar on Home, the avatar's photos and what its characters keep on this phone.
 */
@Composable
fun AvatarSettingsPage(model: AppModel) {
    val context = LocalContext.current
    // remember(context) looks the shared stores up once per context instead of on every
    // recomposition.
    val library = remember(context) { AvatarLibrary.shared(context) }
    val keepsakes = remember(context) { AvatarKeepsakes.shared(context) }
    // The value serves only as a key: every new emission restarts the produceState below, which
    // lists the photos again.
    val photosChanged by AvatarKeepsakes.photosChanged.collectAsState()
    // The list starts empty, so the Photos section stays hidden until the first listing on IO
    // finishes. A key change cancels the running listing and starts a new one.
    val photos by produceState(emptyList<AvatarKeepsakes.Photo>(), keepsakes, photosChanged) {
        value = withContext(Dispatchers.IO) { listPhotos(keepsakes) }
    }
    // The character whose delete waits for confirmation.
    var deleting by remember { mutableStateOf<AvatarLibrary.Character?>(null) }
    // The id is looked up in the current character list; an id that is not found sets null, so no
    // alert opens.
    val confirmDelete: (String) -> Unit = { id -> deleting = library.characters.firstOrNull { it.id == id } }

    // Runs once per library instance when the page first composes; recompositions do not refresh
    // again.
    LaunchedEffect(library) { library.refresh() }

    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Avatar"))
        PageIntro(L("Pick who you talk with in voice chats."))
        Spacer(Modifier.height(16.dp))
        CharacterCarousel(
            characters = library.characters,
            selected = library.selected,
            modifier = Modifier.testTag("avatarSettingsCarousel"),
            showsActions = true,
            onSelect = SelectAvatar(library),
            onDownload = { id -> library.download(id, true) },
            onCancel = { library.cancel() },
            onDelete = confirmDelete,
        )
        // The section and its retry row exist only while the library reports a problem, and the
        // problem text is the section note.
        library.problem?.let { problem ->
            SettingsSection(title = null, note = problem, top = 16.dp) {
                SettingRow(IosGlyphs.arrowClockwise, L("Try Again"), onClick = RetryAvatarLibrary(library))
            }
        }

        SettingsSection(title = null) {
            val label = L("Show on Home")
            Row(
                Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, Modifier.weight(1f), color = LocalCrystal.current.text, fontSize = 16.sp)
                // The switch shows model.homeAvatar and passes the label along with it.
                IosSwitch(model.homeAvatar, SetHomeAvatar(model), label)
            }
        }

        if (photos.isNotEmpty()) {
            SettingsSection(title = L("Photos")) {
                PhotoGrid(photos, model)
            }
        }

        // Only characters whose canDelete is true are listed, and the section is hidden when there
        // are none. The note uses the compact size, e.g. 840 bytes reads "840 B" and 34,000,000
        // reads "34 MB".
        val stored = library.characters.filter { it.canDelete }
        if (stored.isNotEmpty()) {
            SettingsSection(
                title = L("On This Phone"),
                note = fill(L("Characters use %@ on this phone."), MediaFormat.size(library.bytesOnDisk, compact = true)),
            ) {
                stored.forEachIndexed { index, character ->
                    if (index > 0) SettingsDivider(56.dp)
                    // A row's delete goes through the same confirmation as the carousel's, and the
                    // row is marked when it is the selected character.
                    AvatarStorageRow(character, character.id == library.selected, { confirmDelete(character.id) })
                }
            }
        }
    }

    // The alert shows while a character is pending. Its message depends on whether that character
    // is the one currently selected.
    deleting?.let { character ->
        val selected = character.id == library.selected
        IosAlert(
            title = character.deleteQuestion,
            message = character.deleteMessage(selected, library.name("puppy"), rememberLookup()),
            actions = listOf(
                IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel) { deleting = null },
                IosAlertAction(character.deleteTitle, IosAlertAction.Style.Destructive) {
                    // Clearing the pending character first closes the alert in the same tap that
                    // asks the library to delete.
                    deleting = null
                    library.delete(character.id)
                },
            ),
            onDismissRequest = { deleting = null },
        )
    }
}

/** The photos three to a row; the grid is as tall as its rows, so the page scrolls it. */
@Composable
private fun PhotoGrid(photos: List<AvatarKeepsakes.Photo>, model: AppModel) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(8.dp)) {
        val gap = 6.dp
        // Three columns leave two gaps, so with a 300 dp width and 6 dp gaps each side is (300 −
        // 12) / 3 = 96 dp.
        val side = (maxWidth - gap * 2) / 3
        // Rounds up: 7 photos give (7 + 2) / 3 = 3 rows, 6 give 2, and 0 give 0.
        val rows = (photos.size + 2) / 3
        // The height is fixed to the rows' total plus the gaps between rows, e.g. 3 × 96 + 2 × 6 =
        // 300 dp. This gives the lazy grid a bounded height inside the scrolling page, and its own
        // scrolling is turned off.
        LazyVerticalGrid(
            GridCells.Fixed(3),
            Modifier.fillMaxWidth().height(side * rows + gap * (rows - 1)),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalArrangement = Arrangement.spacedBy(gap),
            userScrollEnabled = false,
        ) {
            // Each item gets the whole list and its index rather than a single photo.
            items(photos.size) { index -> AvatarPhotoGridItem(photos, model, index) }
        }
    }
}

/** One square photo of the grid; a tap opens it. */
@Composable
fun PhotoCell(photo: AvatarKeepsakes.Photo, onClick: () -> Unit) {
    // Starts from the cache, so a thumbnail that is already decoded appears on the first frame.
    // Otherwise it is decoded on IO at 540 px, and it starts again when the photo changes.
    val picture by produceState(AvatarPictures.cached(photo.file, THUMBNAIL_SIDE), photo) {
        value = AvatarPictures.cached(photo.file, THUMBNAIL_SIDE) ?: withContext(Dispatchers.IO) { AvatarPictures.load(photo.file, THUMBNAIL_SIDE) }
    }
    val label = L("Photo")
    Box(
        Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .background(ios.neutralFill)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .testTag("avatarPhoto:${photo.id}"),
    ) {
        // Until the picture arrives only the neutral square shows. Crop fills the square, trimming
        // whichever side is longer.
        picture?.let { Image(it, label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** The photo page (`"avatar_photo"`): the photo [AvatarPhotoHolder] holds, with its date and Delete. */
@Composable
fun AvatarPhotoPage(model: AppModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val library = remember(context) { AvatarLibrary.shared(context) }
    // Read on each composition; when it is null the page body is empty and only the back bar
    // remains.
    val photo = AvatarPhotoHolder.photo
    // Decodes at FULL_SIDE on IO, again whenever the held photo changes; with no photo the picture
    // stays null.
    val picture by produceState<ImageBitmap?>(null, photo) {
        value = photo?.let { withContext(Dispatchers.IO) { AvatarPictures.load(it.file, FULL_SIDE, false) } }
    }
    PageBar(onBack = { model.pop() })
    SettingsPage {
        // Returns from the page's content lambda only, so the PageBar above still shows.
        if (photo == null) return@SettingsPage
        PageTitle(library.name(photo.slug))
        // Date(long) reads photo.date as milliseconds since the epoch, formatted as a medium date
        // and short time in the default locale.
        PageIntro(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(photo.date)))
        Spacer(Modifier.height(16.dp))
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(16.dp)).background(ios.neutralFill),
        ) {
            // Fit keeps the whole photo visible inside the square, unlike the grid's Crop.
            picture?.let { Image(it, L("Photo"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
        SettingsSection(title = null) {
            // The order matters: the file is removed on IO first, then the holder is cleared and
            // the page is popped, back in the composition's scope.
            SettingRow(Icons.Outlined.Delete, L("Delete Photo"), onClick = {
                scope.launch {
                    withContext(Dispatchers.IO) { AvatarKeepsakes.shared(context).removePhoto(photo) }
                    AvatarPhotoHolder.photo = null
                    model.pop()
                }
            })
        }
    }
}
