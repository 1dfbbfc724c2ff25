package com.mireto.companion.remote

/**
 * An image identified by where its bytes come from.
 */
sealed class AheadImage {

    /** What keys this image's bytes. */
    abstract val key: String

    /** An image held on the Mac. */
    data class Mac(val media: RemoteMedia) : AheadImage() {
        /**
         * Two Mac images with the same url share one key.
         */
        override val key: String
            get() = media.url
    }

    /** A thumbnail rendered on this phone. */
    data class Phone(val id: String, val pixels: Int) : AheadImage() {
        /**
         * Both the id and the pixel size go into the key.
         */
        override val key: String
            get() = PhoneThumbnails.key(id, pixels)
    }
}
