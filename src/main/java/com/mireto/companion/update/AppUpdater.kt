/*
 * Runs the in-app update flow from one process-wide object and publishes every step through the
 * state flow that the UI observes. A check fetches the release description and lets AppReleases
 * decide whether to offer it. Accepting the offer downloads a binary patch, which is applied to
 * the installed APK, or the full APK. Partial files are resumed with HTTP Range requests, and each
 * result is verified by SHA-256 before it is renamed into place. The verified APK is streamed into
 * a PackageInstaller session whose result arrives in onInstallStatus. Preferences keep the last
 * check time, the dismissed version and a pending-install record, which reportInstalled turns into
 * an analytics event once the new build runs.
 */
package com.mireto.companion.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.edit
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Checks for, downloads, verifies and installs app updates.
 *
 * A process-wide singleton (see [shared]) rather than Activity-scoped state, so an accepted
 * download keeps running while the app is in the background.
 */
class AppUpdater private constructor(
    private val context: Context,
    private val client: OkHttpClient,
) {
    /**
     * Main.immediate puts state writes on the main thread, and blocking work is moved to IO
     * explicitly. With SupervisorJob, one failed child does not cancel the scope, so later checks
     * can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Downloads, partial files and patches all live here, and cleanUp prunes them at startup by
     * the target version in each file name.
     */
    private val dir = File(context.cacheDir, "updates")
    private val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    /**
     * Every transition of the flow is written here; the public state exposes it read-only.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Analytics sink set by the host; receives the event name and its properties. */
    @Volatile
    var track: ((event: String, properties: Map<String, Any?>) -> Unit)? = null

    /**
     * The current check or download coroutine. check() refuses to start while it is active, and
     * update() cancels it and joins it before starting again.
     */
    private var job: Job? = null
    /**
     * Records which path started the current flow; it goes into every analytics event and into the
     * pending-install record.
     */
    private var entry = UpdateAnalytics.Entry.launch
    /**
     * Stays zero until the first acceptance, and in that case fail() reports no duration.
     */
    private var acceptedAt = 0L

    /**
     * Set when the patch could not be used and the full APK was fetched instead. It changes the
     * kind reported for failures and for the pending install.
     */
    private var fellBackToFull = false
    /**
     * Set when the installer asked the user to confirm during the current session; install()
     * clears it for each new session.
     */
    private var sawUserAction = false
    /**
     * Cache for the installed APK's hash. It stays null until a read succeeds.
     */
    private var installedSha256: String? = null

    /**
     * Prunes stale update files off the main thread as soon as the single instance is created.
     */
    init {
        scope.launch(Dispatchers.IO) { cleanUp() }
    }

    // Launch

    /** The launch check; [AppReleases.dueForCheck] decides whether one is due. */
    fun checkOnLaunch() {
        if (!isSupported()) return
        // When nothing has been stored yet, 0 is passed as the last check time.
        if (!AppReleases.dueForCheck(prefs.getLong(LAST_CHECK, 0), System.currentTimeMillis())) return
        check(userInitiated = false)
    }

    /** `userInitiated` separates "you're up to date" from the silent launch path. */
    fun check(userInitiated: Boolean) {
        if (!isSupported()) return
        // A check or download job that is still running makes this call do nothing, so repeated
        // taps start no second request.
        if (job?.isActive == true) return
        // Never interrupt a download or an install in progress.
        val current = _state.value
        if (current is UpdateState.Downloading || current is UpdateState.Installing) return

        // The entry is set before launching, so every event this check sends carries it.
        entry = if (userInitiated) UpdateAnalytics.Entry.settings else UpdateAnalytics.Entry.launch
        job = scope.launch {
            // Only a user-initiated check shows progress; the launch check stays invisible until
            // it has something to offer.
            if (userInitiated) _state.value = UpdateState.Checking
            val started = System.currentTimeMillis()
            // The try is an expression: whichever branch finishes supplies the next state, so each
            // check publishes exactly one result.
            _state.value = try {
                val release = withContext(Dispatchers.IO) {
                    AppReleases.parse(fetchText(LATEST_URL))
                }
                // The time is stored only after the release has parsed, so a failed fetch leaves
                // the old value and the next launch may try again.
                prefs.edit { putLong(LAST_CHECK, System.currentTimeMillis()) }

                // A stored 0 means nothing was dismissed and becomes null; any positive version is
                // passed on as skipped.
                val skipped = prefs.getInt(DISMISSED_VERSION, 0).takeIf { it > 0 }
                when (AppReleases.decide(release, VERSION_CODE, skipped, userInitiated)) {
                    AppReleases.Decision.UpToDate -> {
                        send(UpdateAnalytics.Action.checked, durationMs = System.currentTimeMillis() - started)
                        // A silent check goes back to Idle, so nothing is shown when the app is
                        // already current.
                        if (userInitiated) UpdateState.UpToDate else UpdateState.Idle
                    }
                    AppReleases.Decision.Skipped -> {
                        send(UpdateAnalytics.Action.checked, durationMs = System.currentTimeMillis() - started)
                        UpdateState.Idle
                    }
                    AppReleases.Decision.Offer -> {
                        // The installed APK is hashed only in this branch, so checks that offer
                        // nothing never read it.
                        val installed = installedSha256()
                        val update = AvailableUpdate(
                            release,
                            AppReleases.patchFor(release, VERSION_CODE, installed),
                        )
                        send(UpdateAnalytics.Action.offered, update, durationMs = System.currentTimeMillis() - started)
                        UpdateState.Available(update)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so dismiss() can stop a check without it being
                // reported as a failure.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Update check failed", e)
                send(
                    UpdateAnalytics.Action.failed,
                    reason = UpdateFailure.CheckFailed,
                    durationMs = System.currentTimeMillis() - started,
                )
                // A failed silent check ends quietly in Idle. Only a user-initiated one shows
                // Failed, and that state has no update to retry.
                if (userInitiated) UpdateState.Failed(update = null, UpdateFailure.CheckFailed) else UpdateState.Idle
            }
        }
    }

    /**
     * Records the offered version as dismissed, so later checks skip it. A mandatory update is
     * shown again instead, and a running download is left alone.
     */
    fun dismiss() {
        // The update is taken from whichever state carries one. A Failed state from a check
        // carries null, so it is closed without recording anything.
        val update = (_state.value as? UpdateState.Available)?.update
            ?: (_state.value as? UpdateState.NeedsPermission)?.update
            ?: (_state.value as? UpdateState.Failed)?.update
            ?: (_state.value as? UpdateState.Installing)?.update
        when (_state.value) {
            UpdateState.Checking, UpdateState.UpToDate, UpdateState.Idle -> Unit
            // A running download is not dismissed.
            is UpdateState.Downloading -> return
            is UpdateState.Available, is UpdateState.NeedsPermission,
            is UpdateState.Failed, is UpdateState.Installing,
            -> if (update != null) {
                // A mandatory build has no "later".
                if (update.mandatory) {
                    // Returns before the job is cancelled, so a mandatory update is only put back
                    // on screen.
                    _state.value = UpdateState.Available(update)
                    return
                }
                prefs.edit { putInt(DISMISSED_VERSION, update.release.versionCode) }
                send(UpdateAnalytics.Action.dismissed, update)
            }
        }
        // This stops a running check or install job. update()'s catch sees the cancellation and
        // leaves the Idle state set below in place.
        job?.cancel()
        _state.value = UpdateState.Idle
    }

    // Update

    fun update() {
        // Only Available, NeedsPermission, or Failed with an update can be accepted. Any other
        // state, or a Failed check without an update, does nothing.
        val state = _state.value
        val update = when (state) {
            is UpdateState.Available -> state.update
            is UpdateState.NeedsPermission -> state.update
            is UpdateState.Failed -> state.update ?: return
            else -> return
        }
        // Returning from the permission screen is not a new acceptance.
        if (state !is UpdateState.NeedsPermission) {
            // Each new acceptance restarts the duration that fail() reports.
            acceptedAt = System.currentTimeMillis()
            send(UpdateAnalytics.Action.accepted, update)
        }

        // Install permission is checked every time; onResume() retries once it is granted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            // The update is parked here, and onResume() calls update() again once the permission
            // has been granted.
            _state.value = UpdateState.NeedsPermission(update)
            return
        }

        // The old job is cancelled but kept, so the new job can join it before reusing the same
        // files.
        val waiting = job
        waiting?.cancel()
        job = scope.launch {
            try {
                // Reset for every attempt, retries included.
                fellBackToFull = false
                // Progress starts at zero against the expected download size. fetch reports any
                // resumed offset right away, and download() resets the total if it falls back to
                // the full APK.
                _state.value = UpdateState.Downloading(update, downloaded = 0, total = update.downloadSize)

                // Wait for the previous job to finish before touching the same files.
                waiting?.join()

                // The download, patching and hashing block, so they run on IO.
                val file = withContext(Dispatchers.IO) { download(update) }
                // downloadDone is called on success, on cancellation and on failure, so every path
                // out of the download reaches it.
                UpdateNotifications.downloadDone(context)

                _state.value = UpdateState.Installing(update)
                // The record is saved before the session is committed, because a successful
                // install replaces the running process.
                savePendingInstall(update)
                // The first attempt asks for no prompt; onInstallStatus retries with a prompt if
                // that attempt is aborted.
                withContext(Dispatchers.IO) { install(file, requireUserAction = false) }
            } catch (e: CancellationException) {
                // The partial file stays, so the next attempt resumes from it.
                UpdateNotifications.downloadDone(context)
                // Rethrown so the coroutine ends as cancelled and the state set by the canceller
                // stays.
                throw e
            } catch (e: Exception) {
                UpdateNotifications.downloadDone(context)
                // If this job was cancelled (dismiss(), cancel()), leave the state they set.
                ensureActive()
                Log.w(TAG, "Update failed", e)
                // The exception is mapped to a user-facing reason by failure().
                fail(update, failure(e))
            }
        }
    }

    /** Stops the download but keeps the partial file for resuming. */
    fun cancel() {
        // Only a running download can be cancelled.
        val downloading = _state.value as? UpdateState.Downloading ?: return
        job?.cancel()
        // Back to Available, so accepting again resumes from the kept partial file.
        _state.value = UpdateState.Available(downloading.update)
    }

    // Permission

    fun permissionSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /**
     * Only a parked NeedsPermission state resumes, and only once the permission is granted.
     * update() does not count it as a new acceptance.
     */
    fun onResume() {
        if (_state.value is UpdateState.NeedsPermission && context.packageManager.canRequestPackageInstalls()) {
            update()
        }
    }

    // Installer

    /** The system confirmation is on screen; drop the pending confirmation intent. */
    fun onConfirmShown() {
        // Ignored outside Installing.
        val installing = _state.value as? UpdateState.Installing ?: return
        // With confirm cleared and the state still Installing, observers see no intent left to
        // launch.
        _state.value = installing.copy(confirm = null)
    }

    /**
     * Handles a session status reported for the APK. A status that arrives when the state is no
     * longer Installing changes nothing.
     */
    internal fun onInstallStatus(
        status: Int,
        message: String?,
        apk: File,
        requiredUserAction: Boolean,
        confirm: Intent?,
    ) {
        val installing = _state.value as? UpdateState.Installing ?: return
        when (status) {
            // Nothing to do here; reportInstalled reports the pending-install record after the new
            // build starts.
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Recorded so that a later abort is known to have followed a prompt and is not
                // retried.
                sawUserAction = true
                // The confirmation intent is kept in the state until onConfirmShown clears it.
                _state.value = installing.copy(confirm = confirm)
            }
            else -> {
                Log.w(TAG, "Install failed $status $message")
                // An abort without any prompt having been shown is retried once, this time
                // asking the user.
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED &&
                    !requiredUserAction &&
                    !sawUserAction
                ) {
                    // The retry runs on IO outside job. Only exceptions thrown by install() are
                    // caught here; the retried session reports its status back through this
                    // method.
                    scope.launch(Dispatchers.IO) {
                        try {
                            // This time the session asks for confirmation, so requiredUserAction
                            // is set and no second retry is made.
                            install(apk, requireUserAction = true)
                        } catch (e: Exception) {
                            fail(installing.update, failure(e))
                        }
                    }
                    return
                }
                // Every other status is mapped by installFailure() and ends the flow as Failed.
                fail(installing.update, installFailure(status))
            }
        }
    }

    /** Reports an install recorded by [savePendingInstall] once the installed build runs. */
    fun reportInstalled() {
        // With no record there is nothing to report. When UpdateAnalytics.installed returns null,
        // the record stays in place.
        val pending = pendingInstall() ?: return
        val properties = UpdateAnalytics.installed(pending, VERSION_CODE, System.currentTimeMillis())
            ?: return
        // Cleared only when the event can be sent, so it is reported exactly once.
        val track = track ?: return
        // The record is removed before the sink is invoked, so even a sink that throws cannot
        // cause a second report.
        prefs.edit { remove(PENDING_INSTALL) }
        track("android_app_update", properties)
    }

    // Internals

    private fun send(
        action: UpdateAnalytics.Action,
        update: AvailableUpdate? = null,
        reason: UpdateFailure? = null,
        durationMs: Long? = null,
    ) {
        // A fallback to the full APK affects the reported kind only for failed events; other
        // actions report the kind derived from the update alone.
        val kind = update?.let { UpdateAnalytics.kind(it, fellBackToFull && action == UpdateAnalytics.Action.failed) }
        val properties = UpdateAnalytics.properties(
            action = action,
            entry = entry,
            fromVersionCode = VERSION_CODE,
            update = update,
            kind = kind,
            reason = reason,
            durationMs = durationMs,
        )
        // Without a sink, the event is dropped.
        track?.invoke("android_app_update", properties)
    }

    /**
     * Clears any pending-install record and reports the failure with the time since acceptance.
     * The update stays in Failed, so update() can retry it.
     */
    private fun fail(update: AvailableUpdate, reason: UpdateFailure) {
        // Without this, a stale record from an earlier attempt could later be reported as
        // installed.
        prefs.edit { remove(PENDING_INSTALL) }
        send(
            UpdateAnalytics.Action.failed,
            update,
            reason = reason,
            durationMs = if (acceptedAt > 0) System.currentTimeMillis() - acceptedAt else null,
        )
        _state.value = UpdateState.Failed(update, reason)
    }

    private fun savePendingInstall(update: AvailableUpdate) {
        val kind = UpdateAnalytics.kind(update, fellBackToFull)
        // Six comma-joined fields: target version, current version, kind, entry, mandatory and
        // acceptance time, in the order pendingInstall() reads them back.
        prefs.edit { putString(PENDING_INSTALL, listOf(update.release.versionCode, VERSION_CODE, kind.name, entry.name, update.mandatory, acceptedAt).joinToString(",")) }
    }

    private fun pendingInstall(): UpdateAnalytics.PendingInstall? {
        val value = prefs.getString(PENDING_INSTALL, null) ?: return null
        // A short or malformed record throws on an index or a parse. For example, a record with
        // only five fields fails at parts[5], and the catch below handles it.
        val parts = value.split(",")
        return try {
            UpdateAnalytics.PendingInstall(
                toVersionCode = parts[0].toInt(),
                fromVersionCode = parts[1].toInt(),
                kind = UpdateAnalytics.Kind.valueOf(parts[2]),
                entry = UpdateAnalytics.Entry.valueOf(parts[3]),
                mandatory = parts[4].toBooleanStrict(),
                acceptedAt = parts[5].toLong(),
            )
        } catch (_: Exception) {
            // An unreadable record: drop it rather than guess.
            prefs.edit { remove(PENDING_INSTALL) }
            null
        }
    }

    // Files

    /**
     * Hash of the installed APK, used to pick a patch. Computed once, and only when an update
     * is offered.
     */
    private suspend fun installedSha256(): String? = withContext(Dispatchers.IO) {
        // A cached hash is reused. A read failure is logged and returns null without caching, so
        // the next offer tries again.
        installedSha256 ?: try {
            sha256(File(context.applicationInfo.sourceDir)).also { installedSha256 = it }
        } catch (e: IOException) {
            Log.w(TAG, "Couldn't read the installed APK", e)
            null
        }
    }

    /**
     * Blocking request that returns the whole body as text. A non-2xx code becomes
     * HttpStatusException.
     */
    private suspend fun fetchText(url: String): String {
        // no-cache asks caches to revalidate, so a newly published release is seen without waiting
        // for a cached copy to expire.
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code)
            // Checked after the blocking execute, so a cancelled check stops before it reads the
            // body.
            coroutineContext.ensureActive()
            // A missing body becomes an IOException, which check() reports like any other failure.
            return response.body?.string() ?: throw IOException("Empty latest.json")
        }
    }

    private suspend fun download(update: AvailableUpdate): File {
        dir.mkdirs()
        val release = update.release
        // The APK is named after the target versionCode, which cleanUp reads. In the check below,
        // length is compared before the hash, so a truncated file is rejected without being
        // hashed.
        val finished = File(dir, "${release.versionCode}.apk")

        // A previous run died between the rename and the install: verify before trusting it,
        // and install rather than download again.
        if (finished.exists() && finished.length() == release.size && sha256(finished) == release.sha256) {
            return finished
        }

        // Without a patch, the full APK is downloaded.
        val patch = update.patch
        if (patch != null) {
            try {
                // On success the patched APK has already been verified and renamed to finished.
                return downloadPatch(update, patch, finished)
            } catch (e: IOException) {
                // Other I/O errors, such as a dropped connection, are rethrown without a fallback,
                // so the partial patch is kept for the next attempt.
                if (!isPatchUnusable(e)) throw e
                // A patch that can't be used falls back to the full APK.
                Log.w(TAG, "Patch failed, downloading the full APK", e)
                fellBackToFull = true
                // Progress restarts at zero, now measured against the full APK size.
                _state.value = UpdateState.Downloading(update, downloaded = 0, total = release.size)
            }
        }

        // A full download writes to, for example, 7.apk.part, and that file's length is the resume
        // offset.
        val partial = File(dir, "${finished.name}.part")
        fetch(release.url, partial, release.size) {
            progress(update, it, release.size)
        }
        // A hash mismatch deletes the part, so the next attempt starts from zero.
        verify(partial, release.sha256)
        // The final name only ever holds a file whose hash matched.
        moveTo(partial, finished)
        return finished
    }

    private suspend fun downloadPatch(update: AvailableUpdate, patch: ReleasePatch, finished: File): File {
        // Named from-to, for example 1-3.patch, which cleanUp's pattern maps to target 3.
        val patchFile = File(dir, "${patch.fromVersionCode}-${update.release.versionCode}.patch")
        val partialPatch = File(dir, "${patchFile.name}.part")
        // Progress here is measured against the patch size, not the APK size.
        fetch(patch.url, partialPatch, patch.size) { received ->
            progress(update, received, patch.size)
        }
        // A patch with the wrong hash is deleted, and the ChecksumException makes download() fall
        // back to the full APK.
        verify(partialPatch, patch.sha256)
        moveTo(partialPatch, patchFile)

        // A separate .tmp suffix keeps the half-built APK apart from the .part file that a full
        // download resumes from.
        val partial = File(dir, "${finished.name}.tmp")
        try {
            // The patch is applied to the installed APK read from sourceDir, and the new APK is
            // streamed into the .tmp file.
            BufferedOutputStream(partial.outputStream()).use { output ->
                BsPatch.apply(File(context.applicationInfo.sourceDir), patchFile, output)
            }
            // The patched output must match the full release hash before it may take the final
            // name.
            verify(partial, update.release.sha256)
            moveTo(partial, finished)
        } catch (e: Throwable) {
            // Patch output is never resumed: drop the patch and the half-built APK.
            partial.delete()
            patchFile.delete()
            throw e
        }
        // The patch is no longer needed. partial was already renamed away, so deleting it does
        // nothing.
        partial.delete()
        patchFile.delete()
        return finished
    }

    private fun progress(update: AvailableUpdate, received: Long, total: Long) {
        // Only a Downloading state is replaced, so a late progress callback after cancel() or
        // dismiss() cannot bring the download screen back.
        _state.update { current ->
            if (current is UpdateState.Downloading) UpdateState.Downloading(update, received, total) else current
        }
        UpdateNotifications.downloading(
            context,
            versionName = update.release.versionName,
            downloaded = received,
            total = total,
        )
    }

    private suspend fun fetch(url: String, part: File, size: Long, onProgress: (Long) -> Unit) {
        // The length of an existing part file is the resume offset.
        var from = if (part.exists()) part.length() else 0L
        // A part that is longer than the expected size cannot be a prefix of the file, so it is
        // discarded.
        if (from > size) {
            part.delete()
            from = 0L
        }
        // A complete part is not fetched again; the caller's verify deletes it if its hash is
        // wrong.
        if (from == size) return

        // The resumed amount is reported before the request, so the progress bar does not drop to
        // zero on resume.
        onProgress(from)
        val request = Request.Builder()
            .url(url)
            .apply { if (from > 0) header("Range", "bytes=$from-") }
            .build()

        val call = client.newCall(request)

        // The blocking call does not react to coroutine cancellation by itself: this watcher
        // cancels the call when the scope is cancelled, and is cancelled once the call is done.
        coroutineScope {
            // UNDISPATCHED runs the watcher up to awaitCancellation at once, so its finally is in
            // place before execute() blocks.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    // OkHttp's cancel makes a blocked execute or body read throw, which unblocks
                    // this thread.
                    call.cancel()
                }
            }
            val response = try {
                call.execute()
            } catch (e: Throwable) {
                // The watcher is cancelled here so coroutineScope can complete and the original
                // error reaches the caller.
                watcher.cancel()
                throw e
            }
            try {
                // use closes the response even if saving throws.
                response.use { save(it, part, from, onProgress) }
            } finally {
                watcher.cancel()
            }
        }
    }

    private suspend fun save(response: Response, part: File, from: Long, onProgress: (Long) -> Unit) {
        // Only 200 and 206 carry data to save. Every other code throws HttpStatusException, which
        // download() treats as an unusable patch when it comes from the patch path.
        val resumed = when (response.code) {
            200 -> false // the server ignored the Range header: restart cleanly
            206 -> true
            // The requested range can't be served: the partial file is unusable, drop it.
            416 -> {
                part.delete()
                throw HttpStatusException(response.code)
            }
            else -> throw HttpStatusException(response.code)
        }
        val body = response.body ?: throw IOException("Empty download")
        // On a restart, counting starts from zero and append=false truncates the file. On a
        // resume, counting starts at the existing length and new bytes are appended.
        var received = if (resumed) from else 0L
        FileOutputStream(part, resumed).use { output ->
            body.byteStream().use { input ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    // Checked before each read, so cancellation stops the copy between buffers.
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    received += read
                    // Reported once per buffer read, with the cumulative byte count.
                    onProgress(received)
                }
            }
        }
    }

    /**
     * A mismatch deletes the file, so the next attempt starts over. ChecksumException is reported
     * as Incomplete, or causes the fallback in the patch path.
     */
    private fun verify(file: File, sha256: String) {
        if (sha256(file) != sha256) {
            file.delete()
            throw ChecksumException()
        }
    }

    private fun moveTo(from: File, to: File) {
        // The target is deleted first, because File.renameTo can fail when the target exists. A
        // failed rename becomes an IOException.
        to.delete()
        if (!from.renameTo(to)) throw IOException("Couldn't save the download")
    }

    /** Opens an installer session and streams the verified APK into it. */
    private fun install(file: File, requireUserAction: Boolean) {
        // Reset for each session, so only prompts from this attempt count in onInstallStatus.
        sawUserAction = false
        val installer = context.packageManager.packageInstaller
        // Abandon sessions left over from earlier attempts.
        for (session in installer.mySessions) {
            // runCatching ignores sessions that can no longer be abandoned.
            runCatching { installer.abandonSession(session.sessionId) }
        }
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(file.length())
                // setRequireUserAction exists only from API 31; below that, the system decides
                // whether to prompt.
                if (Build.VERSION.SDK_INT >= 31) {
                    setRequireUserAction(
                        if (requireUserAction)
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                        else
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
                    )
                }
            },
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { output ->
                FileInputStream(file).use { input -> input.copyTo(output, BUFFER_SIZE) }
                // fsync flushes the written APK before the session is committed.
                session.fsync(output)
            }

            // The APK path, the prompt flag and the version name travel in the result intent. The
            // version name is read from the Installing state and is null if the state has changed.
            val intent = Intent(context, UpdateInstallReceiver::class.java)
                .setPackage(context.packageName)
                .putExtra("com.mireto.companion.update.APK", file.absolutePath)
                .putExtra("com.mireto.companion.update.REQUIRED_USER_ACTION", requireUserAction)
                .putExtra("com.mireto.companion.update.VERSION", (_state.value as? UpdateState.Installing)?.update?.release?.versionName)
            // From API 31 a PendingIntent must declare its mutability, and FLAG_MUTABLE lets the
            // installer add its status extras to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // The session id is used as the request code, so each session gets a distinct
            // PendingIntent.
            session.commit(
                PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender,
            )
        }
    }

    /**
     * 3.apk, 3.apk.part, 3.apk.tmp and 1-3.patch all map to target 3. A name that does not match
     * the pattern is deleted.
     */
    private fun cleanUp() {
        // Only files for a build newer than the installed one are kept.
        (dir.listFiles() ?: return).forEach { file ->
            val target = TARGET_VERSION.find(file.name)?.groupValues?.get(1)?.toIntOrNull()
            if (target == null || target <= VERSION_CODE) file.delete()
        }
    }

    /**
     * ChecksumException is matched before IOException because it extends it. Any other I/O error
     * counts as StorageFull when less than MIN_FREE_SPACE is left in the cache.
     */
    private fun failure(e: Exception) = when (e) {
        is ChecksumException -> UpdateFailure.Incomplete
        is IOException -> if (dir.usableSpace < MIN_FREE_SPACE) UpdateFailure.StorageFull else UpdateFailure.DownloadFailed
        is SecurityException -> UpdateFailure.NoPermission
        else -> UpdateFailure.InstallFailed
    }

    /**
     * Maps PackageInstaller statuses to user-facing reasons; unlisted codes become InstallFailed.
     */
    private fun installFailure(status: Int) = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> UpdateFailure.Blocked
        PackageInstaller.STATUS_FAILURE_CONFLICT,
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
        -> UpdateFailure.Incompatible
        PackageInstaller.STATUS_FAILURE_STORAGE -> UpdateFailure.StorageFull
        PackageInstaller.STATUS_FAILURE_ABORTED -> UpdateFailure.InstallCanceled
        else -> UpdateFailure.InstallFailed
    }

    /**
     * Errors that show the patch itself is bad: an HTTP error, a hash mismatch, a patch error, or
     * data that ended early.
     */
    private fun isPatchUnusable(e: IOException) =
        e is HttpStatusException ||
            e is ChecksumException ||
            e is PatchException ||
            e is EOFException

    /**
     * Both check entry points return early when this is false.
     */
    fun isSupported(): Boolean = true

    companion object {
        private const val TAG = "AppUpdater"

        /**
         * Volatile, so the lock-free read in shared() sees a fully published instance.
         */
        @Volatile
        private var instance: AppUpdater? = null

        /** versionCode of this build. */
        private const val VERSION_CODE = 2

        private const val LATEST_URL = "https://updates.example/android/latest.json"

        /** Below this much free space, an I/O failure is reported as full storage. */
        private const val MIN_FREE_SPACE = 50L * 1024 * 1024

        /**
         * 64 KiB buffer, used for downloading, hashing and copying into the session.
         */
        private const val BUFFER_SIZE = 64 * 1024
        /**
         * Captures the target version from names such as 3.apk.part or 1-3.patch.
         */
        private val TARGET_VERSION = Regex("""^(?:\d+-)?(\d+)\.""")

        /**
         * Preference keys in the private app_update file.
         */
        private const val LAST_CHECK = "last_check"
        private const val DISMISSED_VERSION = "dismissed_version"
        private const val PENDING_INSTALL = "pending_install"

        /** The single updater for the whole process. */
        fun shared(context: Context): AppUpdater =
            instance ?: synchronized(this) {
                // The application context is used, so the long-lived singleton does not keep an
                // Activity alive. The client times out after 15 s on connect and 30 s per read.
                instance ?: AppUpdater(
                    context.applicationContext,
                    OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build(),
                ).also { instance = it }
            }

        /**
         * Streams the file in BUFFER_SIZE chunks, so large APKs are never loaded whole.
         */
        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Lowercase hex, 64 characters long, compared as a string with the release values.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * An IOException subtype, so verify failures are handled by the same catch blocks as other
     * download errors.
     */
    private class ChecksumException : IOException("SHA-256 mismatch")
    /**
     * Carries only the status code in its message, as an IOException that isPatchUnusable
     * recognises.
     */
    private class HttpStatusException(code: Int) : IOException("HTTP $code")
}
