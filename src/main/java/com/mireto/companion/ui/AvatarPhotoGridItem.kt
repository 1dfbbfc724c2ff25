package com.mireto.companion.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.mireto.companion.AppModel
import com.mireto.companion.data.AvatarKeepsakes

/** Render an item of the photos grid by index, looking up its photo and tapping to open its photo page. */
@Composable
fun LazyGridItemScope.AvatarPhotoGridItem(items: List<Any?>, app: AppModel, index: Int) {
    // Throws ClassCastException unless items[index] is a Photo.
    val photo = items[index] as AvatarKeepsakes.Photo
    // Set the holder before pushing so the new page can read it.
    PhotoCell(photo) { AvatarPhotoHolder.photo = photo; app.push("avatar_photo") }
}
