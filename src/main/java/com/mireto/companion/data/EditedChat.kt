package com.mireto.companion.data

/** An edited chat file together with its image list. */
data class EditedChat(val file: ChatFile, val images: List<String>)
