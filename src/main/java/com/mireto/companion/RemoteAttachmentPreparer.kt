/*
 * Prepares a Uri for remote sending. Photos go through prepare with the photo flag set, and other
 * files go through prepareForMac.
 */
package com.mireto.companion

import android.net.Uri
import com.mireto.companion.data.PreparedAttachment

class RemoteAttachmentPreparer(private val photo: Boolean, private val model: AppModel, private val uri: Uri) {
    suspend operator fun invoke(): PreparedAttachment = if (photo) model.prepare(uri, true) else model.prepareForMac(uri)
}
