package com.mireto.companion.data

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.voice.live.PuppyFeed
import java.io.EOFException
import java.io.File
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Which characters she can be, and what has been fetched onto this
 * phone. The catalogues of the configured gateways list what can be
 * downloaded; the stores hold what is installed.
 */
class AvatarLibrary(
    stores: List<AvatarStore>,
    private val stage: AvatarStage,
    private val scope: CoroutineScope,
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    private val bundledRevision: String? = null,
    private val isMetered: () -> Boolean = { false },
    internal val clock: () -> Long = System::currentTimeMillis,
    private val client: OkHttpClient = AvatarTransport.shared,
) {
    data class Character(
        val id: String,
        val name: String,
        val state: State,
        val builtIn: Boolean,
        val downloaded: Boolean,
        val bytesOnDisk: Long = 0,
    )

    sealed interface State {
        /** Download size. */
        data class Available(val bytes: Long) : State
        /** Bytes still to fetch to bring the installed copy up to date. */
        data class Update(val bytes: Long) : State
        data class Downloading(val fraction: Double) : State
        data object Installed : State
        data object Locked : State
        data object BuiltIn : State
    }

    var characters by mutableStateOf(listOf<Character>())
        private set

    /** The message of the last failed check or download. */
    var problem by mutableStateOf<String?>(null)
        private set

    var checking by mutableStateOf(false)
        private set

    private var job: Job? = null

    /** Which character the running download is for. */
    internal var jobSlug: String? = null
    internal val sources = stores.map { Source(it) }
    internal val progress = mutableMapOf<String, Double>()
    private val sizes = mutableMapOf<String, Long>()
    private var failed: String? = null

    /** The character taken while the motion update was running. */
    private var queued: Pair<String, Boolean>? = null
    private var automatic = false

    /** When the background check last ran. */
    private var backgroundTried: Long? = null

    /** The downloaded character and the one selected when it was asked for. */
    private var handoff: Pair<String, String>? = null

    private var backgroundTimer: Job? = null

    /** Characters whose motion update was cancelled. */
    private val declined = mutableSetOf<String>()

    init {
        // Hidden characters are removed from the phone.
        for (source in sources) {
            // Runs before the first rebuild(), so hidden characters never appear.
            for (character in source.store.downloaded) {
                if (character in HIDDEN) source.store.remove(character)
            }
        }
        rebuild()
    }

    /** One store, its transport and the catalogue last read from its gateway. */
    internal inner class Source(val store: AvatarStore) {
        val transport = AvatarTransport(store.gateway, client)
        var catalogue: AvatarCatalogue? = store.cachedCatalogue()
        var checkedAt: Long? = null
        val gateway: AvatarGateway get() = store.gateway
    }

    /** The character her stage shows — the cards follow her. */
    val selected: String get() = stage.character

    /** Whether any gateway is set up. */
    val configured: Boolean get() = sources.any { it.gateway.configured }

    /** Storage used by the listed characters. */
    val bytesOnDisk: Long get() = characters.sumOf { it.bytesOnDisk }

    /** The source whose catalogue lists the character. */
    private fun owner(slug: String): Source? =
        sources.find { it.catalogue?.characters?.containsKey(slug) == true }

    private fun entry(slug: String) = owner(slug)?.catalogue?.characters?.get(slug)

    /**
     * Ask the gateways what they offer, unless the last answer is
     * less than five minutes old.
     */
    fun refresh(force: Boolean = false) {
        // [checking] is set before the launch, so a second call is refused before the first check
        // starts.
        if (!configured || checking) return
        val now = clock()
        val due = sources.filter {
            it.gateway.configured &&
                (force || it.checkedAt?.let { value -> now - value >= 300_000L } != false)
        }
        if (due.isEmpty()) return
        checking = true
        scope.launch {
            check(due = due, quiet = false)
            updateMotions()
        }
    }

    /**
     * Reads the catalogues of [due]. A quiet check only logs its
     * failures instead of reporting them in [problem].
     */
    private suspend fun check(due: List<Source>, quiet: Boolean) {
        // Set here as well because background() calls this directly.
        checking = true
        try {
            // Each result is caught, so one failing gateway doesn't cancel the other fetches.
            val results = fetchCatalogues(due, this)
            var first: String? = null
            for ((source, result) in due.zip(results)) {
                try {
                    val (bytes, received) = (result ?: continue).getOrThrow()
                    source.catalogue?.let {
                        // A catalogue published earlier than the one held is refused. The held one
                        // and its cache stay.
                        if (it.published > received.published) {
                            throw AvatarDownloadError(
                                "The avatar catalogue is older than the one on this phone.",
                            )
                        }
                    }
                    // Cached on disk before it replaces the one in memory.
                    withContext(io) { source.keepCatalogue(bytes) }
                    source.catalogue = received
                    source.checkedAt = clock()
                } catch (e: CancellationException) {
                    // Nothing to report for this source.
                } catch (e: Exception) {
                    // Only the first failure is reported. The others go to the log.
                    if (first == null) first = message(e, "Couldn't check for characters.")
                    log("Catalogue check (${source.gateway.id}) failed: ${message(e, "")}")
                }
            }
            if (!quiet) {
                problem = first
                // Clears the failed download, so retry() checks the catalogues instead of
                // repeating it.
                failed = null
            }
        } finally {
            checking = false
        }
        rebuild()
    }

    /** Download a character, and switch to her afterwards if [thenUse]. */
    fun download(slug: String, thenUse: Boolean = false): Boolean =
        download(slug = slug, thenUse = thenUse, automatic = false)

    /**
     * @param automatic A motion update started without the user: its
     *   failures only go to the log, and it stops on a metered network.
     */
    private fun download(slug: String, thenUse: Boolean, automatic: Boolean): Boolean {
        // A download asked for while a motion update runs replaces it,
        // or takes it over when it is for the same character.
        if (job != null &&
            this.automatic && !automatic &&
            queued == null &&
            slug !in HIDDEN && owner(slug) != null
        ) {
            problem = null
            failed = null
            if (jobSlug == slug) {
                // Clearing the flag makes the running fetch report its failures and stop checking
                // for a metered network. fetch() reads the field before each part.
                this.automatic = false
                if (thenUse) handoff = slug to selected
            } else {
                // The placeholder progress shows her as downloading at once, while the cancelled
                // job winds down. finish() then starts her.
                queued = slug to thenUse
                progress[slug] = 0.0
                rebuild()
                job?.cancel()
            }
            return true
        }
        if (job != null) return false
        if (slug in HIDDEN) return false
        val source = owner(slug) ?: return false
        val character = source.catalogue?.characters?.get(slug) ?: return false
        val token = source.gateway.token ?: return false
        if (!automatic) {
            problem = null
            failed = null
        }
        this.automatic = automatic
        jobSlug = slug
        handoff = if (thenUse) slug to selected else null
        progress[slug] = 0.0
        rebuild()
        // Started lazily so that [job] is assigned before the body can run. Otherwise a body that
        // ended at once would clear [job] in finish(), and the assignment below would then bring
        // back a finished job and block every later download.
        val started = scope.launch(start = CoroutineStart.LAZY) {
            fun finish() {
                job = null
                jobSlug = null
                this@AvatarLibrary.automatic = false
                // Only this download's handoff is cleared. A newer one set by a takeover stays.
                if (handoff?.first == slug) handoff = null
                progress.remove(slug)
                sizes.remove(slug)
                rebuild()
                queued?.let { next ->
                    queued = null
                    // Queued requests always restart as user downloads. If one can't start, its
                    // placeholder progress would otherwise leave her stuck as downloading.
                    if (!download(next.first, next.second)) {
                        progress.remove(next.first)
                        rebuild()
                    }
                }
            }
            try {
                withContext(io) { source.store.warmUp() }
                // A current base pack is reused; motions are fetched
                // when they are out of date.
                val packs = buildList {
                    if (!baseCurrent(character, source)) add("base" to character.base)
                    character.motions?.let { add("motions" to it) }
                }
                val total = packs.sumOf { it.second.bytes }.toDouble()
                var done = 0.0
                for ((tier, pack) in packs) {
                    if (tier == "motions" && motionsCurrent(character, source)) continue
                    val base = done
                    fetch(pack, tier, character, source, token) { bytes ->
                        scope.launch {
                            if (slug in progress) {
                                // Example: base 40 MB and motions 10 MB give a total of 50 MB.
                                // After 5 MB of motions the fraction is (40 + 5) / 50 = 0.9.
                                progress[slug] = if (total > 0) (base + bytes) / total else 0.0
                                rebuild()
                            }
                        }
                    }
                    done += pack.bytes
                }
                withContext(io) {
                    // Copies of her in other stores are superseded.
                    for (other in sources) {
                        if (other !== source) other.store.remove(slug)
                    }
                }
                log("Downloaded $slug ${character.assetRevision}")
                // Read again here because a takeover may have cleared it during the download.
                if (!this@AvatarLibrary.automatic) {
                    // She is set again now that her files have changed.
                    if (slug == selected) stage.setCharacter(slug, true)
                    // She switches only if nobody picked another character meanwhile.
                    else if (takesOver(slug, handoff, selected)) {
                        log("$slug takes over from ${selected}")
                        select(slug)
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled or replaced by a queued download: not a failure.
            } catch (e: Exception) {
                if (this@AvatarLibrary.automatic) {
                    log("Motion update of $slug stopped: ${message(e, "")}")
                } else {
                    problem = message(e, "Couldn't download ${character.name}.")
                    failed = slug
                    log("Download of $slug failed: $problem")
                }
            } finally {
                finish()
            }
        }
        job = started
        started.start()
        return true
    }

    /** Stop the running download, or drop the one waiting behind it. */
    fun cancel() {
        // Cancelling while a replacement waits drops the replacement and stops the motion update.
        // The motion update is not marked declined.
        queued?.let {
            queued = null
            progress.remove(it.first)
            rebuild()
            job?.cancel()
            return
        }
        // A cancelled motion update is not offered again by updateMotions() while this instance
        // lives.
        if (automatic) jobSlug?.let(declined::add)
        job?.cancel()
    }

    /** Try what last failed again. */
    fun retry() {
        val slug = failed
        // With nothing failed, or a download that can't start, it checks the catalogues again
        // instead.
        if (slug == null || !download(slug)) {
            failed = null
            refresh(force = true)
        }
    }

    /**
     * While active, run the background check twenty seconds after it
     * starts and then every hour.
     */
    fun foreground(active: Boolean) {
        val timer = backgroundTimer
        if (!active) {
            timer?.cancel()
            backgroundTimer = null
        } else if (timer == null) {
            backgroundTimer = scope.launch {
                delay(20_000)
                while (isActive) {
                    background()
                    delay(3_600_000)
                }
            }
        }
    }

    /**
     * Quietly re-check the catalogues that are stale, at most once per
     * retry interval, then start a motion update if one is due.
     */
    suspend fun background(now: Long = clock()) {
        val stale = sources.filter { source ->
            source.gateway.configured && source.catalogue != null &&
                isStale(withContext(io) { source.staleCatalogueTime() }.takeIf { it > 0 }, now)
        }
        if (stale.isNotEmpty() && !checking && mayCheck(backgroundTried, now)) {
            // Recorded before the check, so a failed check also waits 1,800,000 ms (thirty
            // minutes) before the next one.
            backgroundTried = now
            check(due = stale, quiet = true)
        }
        updateMotions()
    }

    /**
     * Start a motion update for the selected character when her base
     * pack is current, her motions are not, and she was not declined.
     */
    fun updateMotions(): Boolean {
        val slug = selected
        if (job == null && slug !in declined && isInstalled(slug)) {
            val source = owner(slug) ?: return false
            val character = source.catalogue?.characters?.get(slug)
            if (character != null && character.motions != null &&
                baseCurrent(character, source) && !motionsCurrent(character, source)
            ) return download(slug, false, true)
        }
        return false
    }

    fun delete(slug: String) {
        // A running download writes into this directory.
        if (jobSlug == slug) return
        sources.forEach { it.store.remove(slug) }
        sizes.remove(slug)
        // Her removal puts the built-in character on stage.
        if (slug == selected) stage.setCharacter("puppy", true)
        rebuild()
    }

    /** Switch to an installed character, or to the built-in one. */
    fun select(slug: String) {
        // The built-in character can always be selected.
        if (slug != "puppy" && (!isInstalled(slug) || slug in HIDDEN)) return
        handoff = null
        stage.setCharacter(slug)
        rebuild()
    }

    fun name(slug: String): String = entry(slug)?.name ?: AvatarPrefs.characterTitle(slug)

    private fun isInstalled(slug: String): Boolean =
        AvatarStore.holding(slug, sources.map { it.store }) != null

    private fun baseCurrent(entry: AvatarCatalogue.Character, source: Source): Boolean =
        source.store.pack(entry.slug, "base")?.meta?.assetRevision == entry.assetRevision

    private fun motionsCurrent(entry: AvatarCatalogue.Character, source: Source): Boolean {
        val revision = entry.motionRevision ?: return true
        val motions = source.store.pack(entry.slug, "motions") ?: return false
        return motions.meta?.motionRevision == revision && motions.meta?.assetRevision == entry.assetRevision
    }

    internal fun rebuild() {
        // Characters from the catalogues and those already on the
        // phone, the leading ones and the built-in one first.
        val remote = sources.flatMap { it.catalogue?.characters?.keys.orEmpty() }
        val stored = sources.flatMap { it.store.downloaded }
        val shown = (remote + stored).filterNot { it in HIDDEN }
        // Example: shown ["zoe", "sarah", "ann"] gives sarah, puppy, ann, zoe. The built-in one is
        // listed even when no catalogue or store has it.
        val order = (LEADING.filter(shown::contains) + "puppy").toMutableList()
        shown.sorted().forEach { if (it !in order) order.add(it) }
        characters = order.map { slug ->
            val catalogue = entry(slug)
            val owner = owner(slug)
            val builtIn = slug == "puppy"
            val downloaded = isInstalled(slug)
            val state = when {
                // A running or queued download takes precedence over every other state.
                progress[slug] != null -> State.Downloading(progress[slug]!!)
                // Only a character not on the phone can be locked.
                !downloaded && sources.any { it.store.isLocked(slug) } -> State.Locked
                downloaded -> {
                    if (catalogue != null && owner != null &&
                        (!baseCurrent(catalogue, owner) || !motionsCurrent(catalogue, owner))
                    ) {
                        // A stale base means both packs are fetched: 40 MB + 10 MB gives 50 MB.
                        // With a current base only the motions count, giving 10 MB.
                        val base = if (baseCurrent(catalogue, owner)) 0L else catalogue.base.bytes
                        val motions = if (!baseCurrent(catalogue, owner) || !motionsCurrent(catalogue, owner)) {
                            catalogue.motions?.bytes ?: 0L
                        } else 0L
                        State.Update(base + motions)
                    } else State.Installed
                }
                builtIn -> catalogue?.let {
                    // Compared with the bundled manifest. A missing bundled revision makes any
                    // catalogued revision an update.
                    if (it.assetRevision != bundledRevision) State.Update(it.bytes) else State.BuiltIn
                } ?: State.BuiltIn
                else -> State.Available(catalogue?.bytes ?: 0L)
            }
            // Sizes are cached until the download finishes or she is deleted.
            val bytes = sizes[slug] ?: sources.sumOf { it.store.bytesOnDisk(slug) }.also { sizes[slug] = it }
            Character(slug, name(slug), state, builtIn, downloaded, bytes)
        }
        // A selected character that is gone falls back to the built-in one.
        val current = selected
        // Not while her download runs, since she is not installed until it ends.
        if (current != "puppy" && (current in HIDDEN || !isInstalled(current)) &&
            progress[current] == null
        ) stage.setCharacter("puppy")
    }

    /**
     * Download and install one package: the bytes are checked against
     * the catalogue's hash before they are installed, a partial file
     * from an earlier attempt continues it.
     */
    private suspend fun fetch(
        pack: AvatarCatalogue.Package,
        tier: String,
        entry: AvatarCatalogue.Character,
        source: Source,
        token: String,
        progress: (Long) -> Unit,
    ) {
        val store = source.store
        val incoming = File(store.root, "tmp")
        val partial = File(incoming, AvatarPartial.name(entry.slug, tier, pack))
        // Partial files of every package the catalogue still lists.
        val current = source.catalogue?.characters?.values.orEmpty().flatMap {
            listOfNotNull(
                AvatarPartial.name(it.slug, "base", it.base),
                it.motions?.let { motions -> AvatarPartial.name(it.slug, "motions", motions) },
            )
        }.toSet()
        val resume = withContext(io) { kept(incoming, partial, current, pack) }
        // A resumed file is written after its kept bytes. A fresh one is truncated so stale bytes
        // from an earlier attempt can't end up in the package.
        val file = withContext(io) { RandomAccessFile(partial, "rw").apply {
            if (resume.bytes > 0) {
                channel.force(true)
                seek(resume.bytes)
            } else setLength(0)
        } }
        // The whole-package hash continues over the resumed bytes.
        val hash = resume.whole
        var received = resume.bytes
        if (received > 0) progress(received)
        try {
            for (part in pack.parts.drop(resume.parts)) {
                coroutineContext.ensureActive()
                // Checked between parts, so a metered network stops an automatic update at the
                // next part boundary.
                if (automatic && isMetered()) {
                    throw AvatarDownloadError("Her motion update waits for Wi-Fi.")
                }
                val digest = sha256()
                val counted = ByteCounter(received, progress)
                source.transport.fetch(source.gateway.url(part.file), token, part.bytes) { data, count ->
                    digest.update(data, 0, count)
                    hash.update(data, 0, count)
                    file.write(data, 0, count)
                    counted.add(count)
                }
                // Each part must match both its byte count and its own hash before the next one is
                // fetched.
                if (counted.count != part.bytes || digest.digest().hex() != part.sha256) {
                    throw AvatarDownloadError("Avatar package part verification failed.")
                }
                received += part.bytes
            }
            withContext(io) { file.close() }
        } catch (failure: Throwable) {
            runCatching { file.close() }
            // Verified parts are kept for the next attempt, unless the
            // download was cancelled.
            if (received > 0 && failure !is CancellationException && coroutineContext.isActive) {
                AvatarPartial.cut(partial, received)
            } else {
                partial.delete()
            }
            throw failure
        }
        try {
            if (received != pack.bytes || hash.digest().hex() != pack.sha256) {
                throw AvatarDownloadError("Avatar package verification failed.")
            }
            try {
                withContext(io) { store.install(partial, entry.slug, tier, entry) }
            } catch (stored: AvatarDownloadError) {
                // A locked package needs content keys from the gateway.
                if (stored != AvatarPackage.locked) throw stored
                val granted = AvatarContentKeys.authorize(token, source.transport)
                withContext(io) {
                    // Keys already held by another store are refused.
                    val taken = sources.filter { it !== source }
                        .flatMap { it.store.contentKeys.keys }
                        .toSet()
                    // Keys another store already holds are refused, so no key ends up in two
                    // stores.
                    if (granted.keys.any { it in taken }) {
                        throw AvatarDownloadError("Invalid content keys.")
                    }
                    // Keys are stored and the store invalidated before the second install attempt,
                    // so that attempt sees the new keys.
                    val merged = store.contentKeys + granted
                    store.storeKeys(merged)
                    store.invalidate(merged)
                    store.install(partial, entry.slug, tier, entry)
                }
            }
            partial.delete()
        } catch (failure: Throwable) {
            // After a failed whole-package check or install, nothing here can be resumed, so the
            // partial file is removed.
            partial.delete()
            throw failure
        }
    }

    companion object {
        /** Characters never shown, and removed from the phone when found. */
        val HIDDEN = setOf("cute-cat", "hugh", "tim")

        const val CATALOGUE_FRESH = 6 * 60 * 60_000L
        const val CATALOGUE_RETRY = 30 * 60_000L

        /** What she reads instead of the transport's own message. */
        const val UNREACHABLE =
            "Couldn't reach the character downloads. Check your " +
                "connection or VPN, then open this page again."

        /** Characters listed before the built-in one when present. */
        val LEADING = listOf("sarah")

        fun isStale(modified: Long?, now: Long) =
            modified == null || now - modified >= CATALOGUE_FRESH

        fun mayCheck(tried: Long?, now: Long) = tried == null ||
            now - tried >= CATALOGUE_RETRY

        fun takesOver(
            slug: String,
            handoff: Pair<String, String>?,
            selected: String,
        ) = handoff?.first == slug && handoff.second == selected

        /**
         * What she reads for an error: network failures become
         * [UNREACHABLE], our own errors keep their message.
         */
        fun message(error: Throwable, otherwise: String) = when (error) {
            is AvatarDownloadError -> error.message!!
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException,
            is InterruptedIOException,
            is SSLException,
            is SocketException,
            is EOFException,
            -> UNREACHABLE
            else -> "$otherwise ${error.message ?: error.javaClass.simpleName}"
        }

        private fun log(text: String) {
            // A failing log call never interrupts a check or download.
            runCatching { Log.i("avatar-downloads", text) }
        }

        private var instance: AvatarLibrary? = null

        fun shared(context: Context): AvatarLibrary {
            // Later calls return the first instance whatever context they pass.
            instance?.let { return it }
            val applicationContext = context.applicationContext
            return AvatarLibrary(
                stores = AvatarStore.all(applicationContext),
                stage = PuppyFeed,
                scope = MainScope(),
                bundledRevision = bundledRevision(applicationContext),
                isMetered = {
                    runCatching {
                        // A missing service or a failed query counts as metered, so automatic
                        // updates wait.
                        applicationContext.getSystemService(ConnectivityManager::class.java)
                            ?.isActiveNetworkMetered
                    }.getOrNull() ?: true
                },
            ).also { instance = it }
        }

        /**
         * A missing manifest or a non-string revision gives null.
         */
        fun bundledRevision(context: Context): String? = runCatching {
            context.assets.open("character/puppy/manifest.json").use { input ->
                JSONObject(input.readBytes().toString(Charsets.UTF_8)).opt("assetRevision") as? String
            }
        }.getOrNull()
    }
}
