package com.mireto.companion.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.MacFileTransfers
import com.mireto.companion.remote.RemoteImageStore
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.LocalCrystal
import java.io.File
import java.util.Locale

/**
 * Remembers the [MediaUi] for the current context, pointing the image store and
 * the file transfers at the context's cache directory.
 */
@Composable
fun rememberMediaUi(): MediaUi {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so the cache folders are re-pointed and a new MediaUi is built only when
    // the context changes.
    return remember(context) {
        RemoteImageStore.folder = context.cacheDir
        MacFileTransfers.attach(context.cacheDir)
        MediaUi(context, scope)
    }
}

/**
 * Hosts the image viewer, the file sheet and the Save-As picker for [MediaUi].
 */
@Composable
fun MediaLayer(ui: MediaUi) {
    // Save-As document picker: the suggested name and MIME type arrive with
    // launch(), so one launcher serves every file.
    val pendingSave = rememberSaveable { mutableStateOf<String?>(null) }
    // The source path is kept in saveable state so a picker result delivered after the activity is
    // recreated can still find the file it belongs to.
    val saver = rememberLauncherForActivityResult(CreateDocument()) { uri ->
        val source = pendingSave.value
        // Cleared before copying so a second result can never reuse the same source.
        pendingSave.value = null
        if (uri != null && source != null) ui.saveCopy(File(source), uri)
    }
    // Runs after every successful composition, so askSave always captures the launcher and state
    // from the latest composition.
    SideEffect {
        ui.askSave = { file ->
            pendingSave.value = file.path
            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(RemoteMedia.pathExtension(file.name).lowercase(Locale.ROOT))
                ?: "application/octet-stream"
            try {
                saver.launch("${file.name}" to mime)
            } catch (_: ActivityNotFoundException) {
                // Without this, a later result would be paired with a file whose save never
                // started.
                pendingSave.value = null   // no document picker available
            }
        }
    }

    ui.sheet?.let { FileSheet(ui, it) }
    ui.viewer?.let { MediaViewer(ui, it) }
}

/**
 * Fading toast showing [MediaUi.toastText].
 */
@Composable
fun MediaToastHost(ui: MediaUi, modifier: Modifier = Modifier, top: Dp = 60.dp) {
    val c = LocalCrystal.current
    // A background red channel below 0.5 counts as a dark theme.
    val isDark = c.background.red < 0.5f
    val shape = RoundedCornerShape(14.dp)
    val alpha by animateFloatAsState(if (ui.toastShown) 1f else 0f, tween(200), label = "toast")
    // While fading out, alpha stays above zero, so the toast keeps drawing until the animation
    // ends.
    if (alpha == 0f || ui.toastText.isEmpty()) return
    // Animators switched off in the system settings count as reduced motion: no drop shadow.
    val reduceMotion = remember { !ValueAnimator.areAnimatorsEnabled() }
    BoxWithConstraints(modifier.fillMaxSize()) {
        val maxH = maxHeight
        mediaToastContent(top, rememberUpdatedState(alpha), reduceMotion, shape, c, ui)
    }
}

/** Save-As picker contract: launched with the suggested file name and its MIME type, it returns
 *  the chosen document, or null when the user backs out. */
class CreateDocument : ActivityResultContract<Pair<String, String>, Uri?>() {
    override fun createIntent(context: Context, input: Pair<String, String>): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.second)
            .putExtra(Intent.EXTRA_TITLE, input.first)

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent.takeIf { resultCode == Activity.RESULT_OK }?.data
}
