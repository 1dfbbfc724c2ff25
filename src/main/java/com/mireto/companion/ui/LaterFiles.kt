package com.mireto.companion.ui

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Read-only provider for shared files that are only fetched when they are
 * opened. Pending shares are kept in memory.
 */
class LaterFiles : ContentProvider() {
    /** A shared file's name, MIME type and how to fetch it; fetched again on
     *  every open. */
    private class Later(val name: String, val type: String, val fetch: suspend () -> File)

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val later = later(uri) ?: return null
        // Requested columns other than name and size are dropped; a null projection returns both.
        val columns = projection
            ?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
            ?.toTypedArray()
            ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        // The size isn't known until the file has been fetched, so it stays null.
        cursor.addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) later.name else null })
        return cursor
    }

    /**
     * Routes to the cancellable overload with no signal.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = openFile(uri, mode, null)

    override fun openFile(uri: Uri, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
        // Only plain "r" is accepted; "w", "rw" and "rwt" are all refused.
        if (mode != "r") throw FileNotFoundException("Read only")
        val later = later(uri) ?: throw FileNotFoundException("No longer shared")
        // The fetch runs on the main thread, so blocking that thread here would deadlock.
        if (Looper.myLooper() == Looper.getMainLooper()) throw FileNotFoundException("Not on the phone yet")
        // Any exception from the fetch, cancellation included, and a null result all become
        // FileNotFoundException, which is what callers of openFile expect.
        val cached = runCatching {
            runBlocking {
                val own = coroutineContext[Job]
                // Cancelling the signal cancels the runBlocking job, and with it the fetch running
                // under withContext.
                signal?.setOnCancelListener { own?.cancel() }
                withContext(Dispatchers.Main) { later.fetch() }
            }
        }.getOrNull() ?: throw FileNotFoundException("Couldn't bring it over")
        // The fetch runs again on every open, so each reader gets the file returned by its own
        // fetch.
        return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = later(uri)?.type

    // Thumbnail requests are refused so a preview doesn't trigger a fetch.
    override fun openTypedAssetFile(
        uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?,
    ): AssetFileDescriptor? {
        if (opts?.containsKey(ContentResolver.EXTRA_SIZE) == true) {
            throw FileNotFoundException("No preview")
        }
        // Without the size hint, the default implementation opens the file through openFile when
        // the MIME type matches the filter.
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal)
    }

    // Read only.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        // Pending shares by id; only the eight most recent are kept.
        private val shared = object : LinkedHashMap<String, Later>() {
            // Insertion order means the ninth add evicts the oldest share, whose URI then fails to
            // resolve.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Later>?): Boolean = size > 8
        }

        fun add(context: Context, name: String, type: String, fetch: suspend () -> File): Uri {
            // Each add gets a fresh id, so sharing the same name twice gives two separate entries.
            val id = UUID.randomUUID().toString()
            synchronized(shared) { shared[id] = Later(name, type, fetch) }
            // The first path segment selects the entry; the name follows it.
            return Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("${context.packageName}.later")
                .appendPath(id)
                .appendPath(name)
                .build()
        }

        /**
         * Only the id segment is looked up; the trailing name is not checked.
         */
        private fun later(uri: Uri): Later? =
            uri.pathSegments.firstOrNull()?.let { synchronized(shared) { shared[it] } }
    }
}
