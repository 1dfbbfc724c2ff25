package com.mireto.companion.data

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * A small key/value store for secrets such as the avatar content keys: one file per key in its
 * own folder under the app's no-backup files, so the values stay on this install.
 */
class Vault(context: Context, name: String) {
    private val folder = File(context.applicationContext.noBackupFilesDir, "vault-$name")

    /** The value kept under [key], or null when there is none. */
    fun get(key: String): String? =
        File(folder, key).takeIf { it.isFile }?.readText(Charsets.UTF_8)

    /** Keeps [value] under [key], replacing any earlier value in one step. */
    fun put(key: String, value: String) {
        Files.createDirectories(folder.toPath())
        val staged = File(folder, "$key.tmp")
        staged.writeText(value, Charsets.UTF_8)
        Files.move(staged.toPath(), File(folder, key).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
