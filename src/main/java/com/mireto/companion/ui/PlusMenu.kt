package com.mireto.companion.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.mireto.companion.data.DraftSlots
import com.mireto.companion.data.newId
import java.io.File

// MIME types offered by the document picker unless any file is allowed.
private val phoneFileTypes = arrayOf(
    "image/*",
    "application/pdf",
    "text/*",
    "application/json",
    "application/xml",
    "application/javascript",
)

/**
 * Owns the platform pickers for a draft: photo picker (single or multiple), document picker
 * and camera (TakePicture writing into the cache dir, shared through the FileProvider).
 */
@Composable
fun rememberDraftPickers(
    remaining: Int,
    anyFile: Boolean,
    attach: (Uri, Boolean) -> Unit,
    problem: (String) -> Unit,
): DraftPickers {
    val context = LocalContext.current
    val maxPick = DraftSlots.pickLimit(remaining)

    // Rebind so a recycled launcher callback always calls the current sink.
    val attachNow by rememberUpdatedState(attach)
    val problemNow by rememberUpdatedState(problem)
    val pickLimitNow by rememberUpdatedState(maxPick)

    val cameraDenied = L("Camera access is off for Mireto. Turn it on in Settings.")
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    // Images go through the photo picker; other files through the generic document picker.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { attachNow(it, true) } }

    val multiplePhotos = remember(maxPick) {
        // PickMultipleVisualMedia rejects a maximum below 2, so the floor keeps construction valid
        // when maxPick is 1 or less; this launcher is only launched when maxPick > 1.
        ActivityResultContracts.PickMultipleVisualMedia(maxOf(2, maxPick))
    }
    // The contract was built for an earlier maxPick, so results are trimmed again to the current
    // limit.
    val photosPicker = rememberLauncherForActivityResult(
        multiplePhotos,
    ) { uris -> uris.take(pickLimitNow).forEach { uri -> attachNow(uri, true) } }

    // The document picker has no count limit, so only the first pickLimitNow URIs are attached.
    val documentPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> uris.take(pickLimitNow).forEach { uri -> attachNow(uri, false) } }

    // TakePicture writes to this file path; kept in saveable state in case the activity is recreated
    // while the camera app is in front, so success can still be resolved afterwards.
    var cameraUri by rememberSaveable { mutableStateOf<String?>(null) }
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { taken ->
        val pending = cameraUri
        // Cleared before checking, so a cancelled or failed capture never leaves a stale path for
        // the next launch.
        cameraUri = null
        if (taken && pending != null) {
            // The authority must match the one used in openCamera, or the URI won't resolve to the
            // same file.
            attachNow(FileProvider.getUriForFile(context, context.packageName + ".files", File(pending)), true)
        }
    }

    fun openCamera() {
        val target = runCatching {
            // Wipes earlier captures on every launch; only one pending photo file exists at a
            // time. If the file can't be prepared, the camera is not opened and no problem is
            // reported.
            val dir = File(context.cacheDir, "camera").apply { deleteRecursively(); mkdirs() }
            dir.resolve(newId() + ".jpg")
        }.getOrNull() ?: return
        cameraUri = target.path
        try {
            takePicture.launch(FileProvider.getUriForFile(context, context.packageName + ".files", target))
        } catch (e: ActivityNotFoundException) {
            // No result will arrive for this launch, so the pending path is dropped.
            cameraUri = null
            problemNow("Couldn't open the camera.")
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) openCamera() else problemNow(cameraDenied)
    }

    return DraftPickers(
        hasCamera,
        {
            // A runtime CAMERA grant is required before launching the camera.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                openCamera()
            } else {
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        },
        if (maxPick > 1) {
            {
                photosPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }
        } else {
            {
                photoPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }
        },
        {
            documentPicker.launch(if (anyFile) arrayOf("*/*") else phoneFileTypes)
        },
    )
}
