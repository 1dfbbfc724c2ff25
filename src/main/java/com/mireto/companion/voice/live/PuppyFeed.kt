package com.mireto.companion.voice.live

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.AvatarCovers
import com.mireto.companion.data.AvatarPrefs
import com.mireto.companion.data.AvatarStage
import com.mireto.companion.data.CharacterCatalogue
import com.mireto.companion.data.CharacterMenu
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.graphemePrefix
import com.mireto.companion.voice.SpeechPacer
import com.mireto.companion.voice.SpeechSlice
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The bridge between the live voice session and the page showing the
 * puppy.
 *
 * A page [attach]es to show the puppy and [detach]es when it leaves.
 * Scripts run in the page that currently owns the puppy ([page]) and
 * are queued while no page is attached.
 */
object PuppyFeed : LivePuppy, AvatarStage {

    var prefs: SharedPreferences? = null
        set(value) {
            field = value
            // The character is read first because the clips key depends on it.
            character = AvatarPrefs.character(value)
            clips = value?.getStringSet(AvatarPrefs.clipsKey(character), null) ?: emptySet()
        }

    /**
     * The page that should currently act as the puppy: the most recent
     * page that has opted in to playing it, or else the most recent page.
     */
    internal val page: PuppyPage?
        get() = showing(pages) { it in stagePages }

    override var character by mutableStateOf("puppy")
        private set
    var loads by mutableIntStateOf(0)
        private set
    var quality = AvatarPrefs.Quality.Minimal
        private set
    var catalogue by mutableStateOf<CharacterCatalogue?>(null)
        private set

    override fun setCharacter(slug: String, force: Boolean) {
        // force reapplies the same character and still bumps loads.
        if (slug == character && !force) return
        character = slug
        prefs?.edit()?.putString("avatarCharacter", slug)?.apply()
        // Load the clips stored for the new character; the page reports
        // its own when it attaches.
        clips = prefs?.getStringSet(AvatarPrefs.clipsKey(slug), null) ?: emptySet()
        // The catalogue stays null until a page reports one for the new character; bumping loads
        // tells observers to reload.
        catalogue = null
        loads += 1
    }

    fun setQuality(quality: AvatarPrefs.Quality) {
        if (quality == this.quality) return
        this.quality = quality
        // Sent to every attached page, not only the current one.
        val script = "puppy.quality(${quoted(quality.raw)})"
        for (page in pages) page.run(script)
    }

    /**
     * Whether [page] currently owns the puppy.
     */
    fun isCurrent(page: PuppyPage): Boolean = this.page === page

    var onStage by mutableStateOf(false)
        private set

    fun <T> showing(pages: List<T>, isStage: (T) -> Boolean): T? =
        pages.lastOrNull(isStage) ?: pages.lastOrNull()

    fun attach(page: PuppyPage, clips: List<String>, catalogue: CharacterCatalogue? = null, stage: Boolean = false) {
        // Removing and then adding moves the page to the end, making it the most recent for
        // showing. Stage membership is recomputed the same way.
        pages.remove(page)
        pages.add(page)
        stagePages.remove(page)
        if (stage) stagePages.add(page)
        onStage = stagePages.isNotEmpty()
        if (clips.isNotEmpty()) {
            val set = clips.toSet()
            if (set != this.clips) {
                this.clips = set
                prefs?.edit()?.putStringSet(AvatarPrefs.clipsKey(character), set)?.apply()
            }
        }
        // Always replaced, even with null.
        this.catalogue = catalogue
        isNapping = false
        viewChanged = false
        felt.clear()
        lastLevel = 0f
        // Start scripts plus what was queued while no page was attached.
        val replay = startScripts + queued
        // Everything is replayed once as a single script joined with semicolons. The queue is
        // emptied so a later attach does not repeat it.
        queued.clear()
        if (replay.isNotEmpty()) page.run(replay.joinToString(";"))
    }

    fun detach(page: PuppyPage) {
        pages.remove(page)
        if (stagePages.remove(page)) {
            if (stagePages.isEmpty()) {
                onStage = false
                // A look changed on a stage page triggers one reload, only after the last stage
                // page leaves.
                if (stageLooked) loads += 1
                stageLooked = false
            }
        }
        if (pages.isEmpty()) {
            pacer.clear()
            // Pending answers die with the page: settle waiters as if
            // unhandled so no turn or action hangs on a vanished page.
            for (waiter in handOffs.values) waiter.complete(null)
            handOffs.clear()
            // The answers are copied and the map cleared before the callbacks run, so each runs
            // once against an empty map.
            val pending = answers.values.toList()
            answers.clear()
            for (done in pending) done(null)
            isNapping = false
            viewChanged = false
            coverJob?.cancel()
        }
    }

    /** The part names the drawn puppy is currently able to play. */
    var clips by mutableStateOf(emptySet<String>())
        private set

    fun has(clip: String): Boolean {
        // Before the drawn puppy has reported what she can play, offer
        // everything except the extra tricks.
        if (clips.isEmpty()) {
            return PuppyTrick.extras.none { it.id == clip }
        }
        return clip in clips
    }

    fun play(id: String, loop: Boolean = false) {
        call("puppy.play(${quoted(id)}${if (loop) ", true" else ""})")
    }

    fun stop() = call("puppy.stop()")

    /**
     * Whether the puppy may nap.
     */
    fun allowNaps(allowed: Boolean) {
        if (allowed == napsAllowed) return
        napsAllowed = allowed
        call("puppy.naps($allowed)")
    }

    private var napsAllowed = true

    /** What a freshly attached page should know about this moment. */
    private val startScripts: List<String>
        get() {
            val scripts = mutableListOf<String>()
            if (!napsAllowed) scripts.add("puppy.naps(false)")
            if (callActive) scripts.add("puppy.call(true)")
            if (taskRunning) scripts.add("puppy.task(true)")
            // Always tell the page how this puppy talks.
            scripts.add(talkScript)
            val opacity = AvatarPrefs.opacity(prefs)
            // Only an opacity below 1.0 is sent.
            if (opacity < 1.0) scripts.add("puppy.opacity($opacity)")
            return scripts
        }

    // -- live signals ---------------------------------------------------

    private var lastLevel = 0f

    override fun level(value: Float) {
        val page = page ?: return
        // coerceIn leaves NaN as NaN, so the finiteness check turns it into 0; infinities are
        // already clamped to 0 or 1.
        val clamped = value.coerceIn(0f, 1f).takeIf { it.isFinite() } ?: 0f
        // Small level changes are dropped to spare the page, but a fall to silence always goes
        // through. With lastLevel 0.50, a 0.52 is skipped and a 0.54 is sent; from 0.02, a 0 is
        // sent even though the step is under 0.03.
        if (abs(clamped - lastLevel) < 0.03f && !(clamped == 0f && lastLevel != 0f)) return
        lastLevel = clamped
        page.run("puppy.level(${"%.2f".format(Locale.US, clamped)})")
    }

    private val pacer = SpeechPacer()
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private var feeding = false

    var now: () -> Double = LiveClock::uptime

    override fun speech(slice: SpeechSlice) {
        if (page == null) return
        pacer.add(slice)
        feed()
    }

    override fun speechReset() {
        pacer.clear()
        page?.run("puppy.hush()")
    }

    /**
     * Release every due slice toward the puppy's clock, then check again
     * shortly while more slices wait.
     */
    private fun feed() {
        val t = now()
        val due = pacer.take(t)
        val page = page
        if (due.isNotEmpty() && page != null) page.run(due.joinToString(";") { slice ->
            val pcm = Base64.getEncoder().encodeToString(slice.pcm)
            "puppy.audio(\"$pcm\",${slice.playAt},$t,\"${slice.epoch}\")"
        })
        // With nothing left to pace, or no page to play it, the pacer is emptied and the timer
        // chain stops. The next speech slice starts it again.
        if (pacer.isEmpty() || page == null) {
            pacer.clear()
            feeding = false
            return
        }
        // Only one timer may be pending; slices arriving meanwhile are picked up when it fires.
        // The timer clears the flag before feeding again so that it can reschedule.
        if (feeding) return
        feeding = true
        main.postDelayed({
            feeding = false
            feed()
        }, 200)
    }

    private val felt = mutableMapOf<String, String>()

    override fun feel(text: String, role: String) {
        if (page == null) return
        if (text.isEmpty()) return
        // For each role, the same text twice in a row is sent once. The page receives at most the
        // last 600 characters.
        if (felt[role] == text) return
        felt[role] = text
        call("puppy.feel(${quoted(text.takeLast(600))},${quoted(role)})")
    }

    override fun call(active: Boolean) {
        call(active, null)
    }

    override fun call(active: Boolean, credentials: (suspend () -> CloudCredentials?)?) {
        // Credentials reach the instinct only while a call is active.
        instinct.credentials = (if (active) credentials else null) ?: { null }
        if (active == callActive) return
        callActive = active
        // Each switch of call state ends the task display and forgets the last transcript. The
        // first transcript of a new call is therefore always sent.
        taskRunning = false
        lastTranscript = ""
        if (!active) {
            // Settle pending hand-offs when the call ends.
            for (waiter in handOffs.values) waiter.complete(null)
            handOffs.clear()
        }
        call("puppy.call($active)")
    }

    override fun setWorking(on: Boolean) {
        if (!callActive || on == taskRunning) return
        taskRunning = on
        call("puppy.task($on)")
    }

    override fun transcript(
        id: String, role: String, text: String,
        start: Double, end: Double, delta: String,
        deltaStart: Double, deltaEnd: Double,
    ) {
        val page = page
        if (!callActive) return
        if (page == null) return
        if (id.isEmpty()) return
        if (text.isEmpty()) return
        // The last 2000 characters are kept, so a long turn shows its newest words.
        val shown = text.takeLast(2000)
        // The key joins role, id and the shown text, so an unchanged transcript is sent only once.
        val key = "$role\n$id\n$shown"
        if (key == lastTranscript) return
        lastTranscript = key
        val json = JSONObject()
            .put("id", id)
            .put("role", role)
            .put("text", shown)
            .put("start_ms", start)
            .put("end_ms", end)
            .put("delta", delta)
            .put("delta_start_ms", deltaStart)
            .put("delta_end_ms", deltaEnd)
        page.run("puppy.transcript($json)")
    }

    // -- page plumbing --------------------------------------------------

    private val pages = mutableListOf<PuppyPage>()
    private val stagePages = mutableListOf<PuppyPage>()
    /** Whether a stage page changed the look; the character reloads once the stage closes. */
    private var stageLooked = false
    private val queued = mutableListOf<String>()
    var callActive = false
        private set
    private var taskRunning = false
    var isNapping by mutableStateOf(false)
        private set
    var viewChanged by mutableStateOf(false)
        private set

    private val handOffs = mutableMapOf<String, CompletableDeferred<JSONObject?>>()

    /**
     * One manipulation of the viewing camera, accumulated on the UI
     * thread and flushed as a single batched script per frame, so the
     * pointer stream never floods the puppy page.
     */
    data class ViewInput(
        val zoom: Double = 1.0,
        val x: Double = 0.5,
        val y: Double = 0.5,
        val panX: Double = 0.0,
        val panY: Double = 0.0,
        val yaw: Double = 0.0,
        val pitch: Double = 0.0,
    ) {
        private fun fixed5(value: Double) = "%.5f".format(Locale.US, value)

        val script: String?
            get() = buildList {
                // A zoom is sent only when it differs from 1 by more than 0.00001, and the anchor
                // x and y are clamped to 0..1. Two pinches of 1.2 and 1.5 in one frame send a
                // single zoom of 1.80000.
                if (zoom.isFinite() && zoom > 0.0 && abs(zoom - 1) > 0.00001) add(
                    "puppy.zoom(${fixed5(zoom)},${fixed5(x.coerceIn(0.0, 1.0))},${fixed5(y.coerceIn(0.0, 1.0))})",
                )
                if (panX.isFinite() && panY.isFinite() && (panX != 0.0 || panY != 0.0)) {
                    add("puppy.pan(${fixed5(panX)},${fixed5(panY)})")
                }
                if (yaw.isFinite() && pitch.isFinite() && (yaw != 0.0 || pitch != 0.0)) {
                    add("puppy.turn(${fixed5(yaw)},${fixed5(pitch)})")
                }
            }.takeIf { it.isNotEmpty() }?.joinToString(";")
    }

    interface PuppyPage {
        fun run(script: String)
    }

    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) }
    private var coverJob: Job? = null

    /**
     * Decides the answers to the puppy page's instinct questions.
     */
    val instinct = AvatarInstinct()
    private var lastTranscript = ""
    private var viewInput = ViewInput()
    private var viewSendQueued = false

    class AskText(
        val title: String,
        val message: String,
        val placeholder: String,
        val action: String,
        val done: (String) -> Unit,
    )

    /**
     * If the character has no cover yet, snapshot the puppy after
     * growing pauses and keep the first picture that is stored.
     */
    fun drawCoverIfMissing(covers: AvatarCovers) {
        val character = character
        /**
         * Any earlier cover attempt is cancelled first, even when this call then finds a cover and
         * returns.
         */
        coverJob?.cancel()
        if (AvatarPrefs.bundledCover(character) != null || covers.drawn(character) != null) return
        coverJob = scope.launch {
            // Gives up for good if the character changes.
            for (wait in listOf(2L, 4L, 8L, 16L)) {
                delay(wait * 1000)
                if (this@PuppyFeed.character != character) return@launch
                if (this@PuppyFeed.page == null) continue
                // ask always calls back, with null when no page is attached or when the last page
                // detaches, so this suspension cannot hang. A null or non-string result moves on
                // to the next wait.
                val photo = suspendCancellableCoroutine<Any?> { k -> ask("puppy.snapshot(384)") { k.resume(it) } }
                if (this@PuppyFeed.character != character) return@launch
                val png = photo as? String ?: continue
                if (withContext(Dispatchers.IO) { covers.keep(png, character) }) {
                    runCatching { Log.i("avatar", "$character has a drawn cover") }
                    return@launch
                }
            }
        }
    }

    /**
     * Answer an instinct question from [page]. During a call it is
     * decided with the call's credentials; outside a call only styling
     * kinds are, with [account]. Anything else is answered "off".
     */
    @Throws(JSONException::class)
    fun askInstinct(page: PuppyPage, message: Any?, reply: (JSONObject) -> Unit) {
        val body = message as? JSONObject
        val kind = body?.opt("kind") as? String
        val context = body?.opt("body")
        // The answer is "off" when the page does not own the puppy, or the message lacks a kind or
        // body. Outside a call it is also "off" when the kind is not a styling kind or no account
        // is set.
        if (!isCurrent(page) || kind == null || context == null ||
            (!callActive && (kind !in STYLING_KINDS || account == null))
        ) {
            reply(JSONObject().put("state", "off"))
            return
        }
        // During a call the account is withheld; the instinct relies on the credentials set in
        // call().
        val account = if (callActive) null else account
        scope.launch {
            val result = instinct.decide(kind, context, account)
            reply(
                JSONObject()
                    .put("state", result.state)
                    .put("answers", result.answers ?: JSONObject.NULL),
            )
        }
    }

    fun doubleTap(x: Double, y: Double) {
        val data = "${"%.5f".format(Locale.US, x)}, ${"%.5f".format(Locale.US, y)}"
        // A null, non-string or empty result from the tap falls back to a closeup.
        ask("puppy.tap($data)") { result -> if (result !is String || result.isEmpty()) closeup() }
    }

    // -- actions --------------------------------------------------------

    override suspend fun handOff(text: String, rowId: String?): LiveHandOff? {
        val page = page
        if (!callActive || page == null) return null
        val id = UUID.randomUUID().toString()
        // Text is cut to 4000 characters, and a missing row id is sent as JSON null.
        val payload = JSONObject().put("text", text.take(4000)).put("rowId", rowId ?: JSONObject.NULL)
        val waiter = CompletableDeferred<JSONObject?>()
        handOffs[id] = waiter
        val request = quoted(id)
        // A missing handOff function or an error inside it answers null. The result is posted back
        // under this request's id.
        page.run(
            "(async()=>{let r=null;try{r=await (puppy.handOff?puppy.handOff($payload):null);}catch(_){}" +
                "try{window.webkit.messageHandlers.puppy.postMessage({type:'android-handoff',id:$request,result:r??null});" +
                "}catch(_){}})()",
        )
        // Waits at most 45 seconds, and a timeout yields null. The finally drops the entry even
        // when the caller is cancelled, so a late answer finds no waiter.
        val raw = try {
            withTimeoutOrNull(45_000) { waiter.await() }
        } finally {
            handOffs.remove(id)
        }
        val handOff = parseHandOff(raw)
        // A call that ended while waiting gets no result.
        return if (callActive) handOff else null
    }

    fun zoom(factor: Double, x: Double, y: Double) {
        if (!factor.isFinite() || factor <= 0) return
        // Factors multiply, and the anchor is the latest pointer position.
        viewInput = viewInput.copy(zoom = viewInput.zoom * factor, x = x, y = y)
        sendViewSoon()
    }

    fun pan(dx: Double, dy: Double) {
        viewInput = viewInput.copy(panX = viewInput.panX + dx, panY = viewInput.panY + dy)
        sendViewSoon()
    }

    fun turn(yaw: Double, pitch: Double) {
        viewInput = viewInput.copy(yaw = viewInput.yaw + yaw, pitch = viewInput.pitch + pitch)
        sendViewSoon()
    }

    fun closeup() {
        // Send any pending view gesture first, so the closeup runs after
        // the zoom it follows.
        sendView()
        runView("puppy.closeup()")
    }

    fun resetView() {
        viewInput = ViewInput()
        viewChanged = false
        runView("puppy.resetView()")
    }

    private fun sendViewSoon() {
        if (viewSendQueued) return
        viewSendQueued = true
        // 16 ms is about one frame at 60 Hz. The flag keeps a single flush pending however many
        // gestures arrive.
        main.postDelayed(::sendView, 16)
    }

    private fun sendView() {
        viewSendQueued = false
        val script = viewInput.script
        // Reset after the script is built, so each flush carries only the movement since the
        // previous one.
        viewInput = ViewInput()
        if (script != null) runView(script)
    }

    private fun runView(script: String) {
        if (page == null) return
        // The gesture and the viewChanged query run in one page expression, so the reported state
        // includes this gesture. A non-boolean answer leaves viewChanged unchanged.
        ask("(()=>{$script;return puppy.viewChanged();})()") { result -> if (result is Boolean) viewChanged = result }
    }

    fun perform(action: String) {
        when (val command = CharacterMenu.command(action)) {
            is CharacterMenu.Command.Play -> play(command.clip)
            CharacterMenu.Command.Stay -> stop()
            CharacterMenu.Command.RestoreDefaults -> restoreArtistDefaults()
            is CharacterMenu.Command.Look -> call(
                "puppy.look(${quoted(command.kind)}, ${quoted(command.value)})",
            )
            is CharacterMenu.Command.WearLook -> call("void puppy.wearLook(${quoted(command.ref)})")
            is CharacterMenu.Command.RemoveLook -> call("void puppy.removeLook(${quoted(command.id)})")
            CharacterMenu.Command.NewLook -> newLook("")
            CharacterMenu.Command.DescribeLook ->
                askText?.invoke(
                    AskText(
                        "Describe a Look",
                        "A few words about what she wears.",
                        "A cozy autumn outfit",
                        "Try It",
                        ::newLook,
                    ),
                )
            CharacterMenu.Command.ShowLooks -> call("void puppy.show()")
            CharacterMenu.Command.KeepLook -> call("void puppy.keepLook()")
            CharacterMenu.Command.PutBack -> call("void puppy.putBack()")
            CharacterMenu.Command.SaveLook -> call("void puppy.saveLook()")
            is CharacterMenu.Command.LibraryPose -> call("void puppy.pose(${quoted(command.id)})")
            is CharacterMenu.Command.ApplyPose -> call("void puppy.applyPose(${quoted(command.id)})")
            is CharacterMenu.Command.RemovePose -> call("void puppy.removePose(${quoted(command.id)})")
            CharacterMenu.Command.SavePose ->
                askText?.invoke(
                    AskText("Save This Pose", "Name it for My Poses.", "Pose name", "Save", ::savePose),
                )
            CharacterMenu.Command.LetGo -> call("puppy.letGo()")
            CharacterMenu.Command.Photo -> takePhoto()
            null -> Unit
        }
    }

    fun setTalk(mode: String, style: String) {
        // Unknown modes or styles are not stored; the page is then told what prefs already hold.
        prefs?.edit()?.let { prefs ->
            if (AvatarPrefs.talkModes.any { it.first == mode }) prefs.putString("avatarTalkGestures", mode)
            if (AvatarPrefs.talkStyles.any { it.first == style }) prefs.putString("avatarTalkStyle", style)
            prefs.apply()
        }
        call(talkScript)
    }

    private val talkScript: String
        get() = "puppy.talk({mode: ${quoted(AvatarPrefs.talkMode(prefs))}, " +
            "style: ${quoted(AvatarPrefs.talkStyle(prefs))}})"

    fun restoreArtistDefaults() {
        AvatarPrefs.saveLook(prefs, character, null)
        call("puppy.restoreArtistDefaults()")
    }

    fun newLook(prompt: String) {
        call("void puppy.newLook(${quoted(graphemePrefix(prompt, 140))})")
    }

    fun savePose(name: String) {
        call("void puppy.savePose(${quoted(graphemePrefix(name, 60))})")
    }

    fun takePhoto() {
        ask("puppy.photo()") { result ->
            if (result is String && result.isNotEmpty()) notice("Photo saved. Find it in Settings › Avatar › Photos.")
        }
    }

    internal fun ask(expression: String, done: (Any?) -> Unit) {
        val page = page
        if (page == null) {
            // Without a page the callback runs at once with null, before ask returns.
            done(null)
            return
        }
        val id = UUID.randomUUID().toString()
        answers[id] = done
        val request = quoted(id)
        page.run(
            "(async()=>{let r=null;try{r=await $expression;}catch(_){}" +
                "try{window.webkit.messageHandlers.puppy.postMessage({type:'android-answer',id:$request,result:r??null});" +
                "}catch(_){}})()",
        )
    }

    fun answered(id: String, result: Any?) {
        // Removal makes each callback run at most once; unknown or repeated ids are ignored.
        answers.remove(id)?.invoke(result)
    }

    private val answers = mutableMapOf<String, (Any?) -> Unit>()
    var askText: ((AskText) -> Unit)? = null
    var showNotice: ((String) -> Unit)? = null
    override var commentary: ((String) -> Unit)? = null
    /** The cloud account used for styling instincts outside a call. */
    var account: (suspend () -> CloudCredentials?)? = null

    private fun notice(text: String) {
        showNotice?.invoke(text)
    }

    /**
     * Route one message arriving from [page] through the puppy contract:
     * Look results and avatar preferences are taken from any puppy page,
     * but view, nap, notice and catalogue updates are honoured only from
     * the page that owns the puppy, [isCurrent].
     */
    fun received(page: PuppyPage, message: JSONObject) {
        when (message.optString("type")) {
            "view" -> if (isCurrent(page)) viewChanged = message.opt("changed") == true
            "awake", "napping" -> if (isCurrent(page)) isNapping = message.optString("type") == "napping"
            "opacity" -> (message.opt("value") as? Number)?.toDouble()?.let { value ->
                if (value in AvatarPrefs.opacitySteps) {
                    prefs?.edit()?.putFloat("avatarOpacity", value.toFloat())?.apply()
                }
            }
            "commentary" -> (message.opt("text") as? String)?.let(::pageCommentary)
            "look" -> {
                if (message.opt("reset") == true) {
                    AvatarPrefs.saveLook(prefs, character, null)
                } else {
                    val look = CharacterMenu.keptLook(message.opt("selection"))
                    if (look != null) AvatarPrefs.saveLook(prefs, character, look)
                }
                // Only a look change on a stage page makes the character
                // reload once the stage closes.
                if (stagePages.contains(page)) stageLooked = true
                // The catalogue is taken only when it parses and comes from the page that owns the
                // puppy.
                CharacterCatalogue.parse(message.opt("catalogue"))?.takeIf { isCurrent(page) }?.let { catalogue = it }
            }
            "android-handoff" -> {
                val id = message.optString("id")
                val direct = message.opt("result") as? JSONObject
                handedOff(id, direct)
            }
            "android-answer" -> {
                val id = message.optString("id")
                answered(id, message.opt("result"))
            }
            "notice" -> {
                val text = graphemePrefix((message.opt("message") as? String).orEmpty(), 240)
                if (message.opt("user") == true && text.isNotEmpty() && isCurrent(page)) {
                    notice(text)
                }
            }
        }
    }

    private fun call(script: String) {
        val page = page
        if (page == null) {
            queued.add(script)
            // Only the 50 newest scripts are kept; the oldest is dropped first.
            if (queued.size > 50) queued.removeAt(0)
        } else page.run(script)
    }

    fun quoted(text: String): String {
        // A one-element JSON array without its brackets is a quoted, escaped JSON string literal
        // that the page's JavaScript reads as is. The text he said "hi" becomes "he said \"hi\"".
        val array = JSONArray().put(text).toString()
        return array.substring(1, array.length - 1)
    }

    /**
     * A hand-off answer arrived from the page.
     */
    fun handedOff(id: String, result: JSONObject?) {
        // Wakes the suspended handOff waiting for this id.
        handOffs.remove(id)?.complete(result)
    }

    /**
     * Pass the page's commentary on while a call is active, capped at
     * 700 characters.
     */
    fun pageCommentary(text: String) {
        if (!callActive || text.isEmpty()) return
        commentary?.invoke(text.take(700))
    }

    /**
     * Parse a bridge result into a checked outcome: anything but an
     * explicit handled outcome with a known control or a cancel
     * (including a timed-out null) gives null.
     */
    fun parseHandOff(json: JSONObject?): LiveHandOff? {
        // Only an explicit handled: true counts. With handled true, cancelled true and control
        // "x", the result is a cancel with control "". With handled true, control "x" and no
        // cancel, the result is null.
        if (json == null || json.opt("handled") != true) return null
        val cancelled = json.opt("cancelled") == true
        val control = (json.opt("control") as? String).orEmpty()
        if (!cancelled && control !in CONTROLS) return null
        val text = (json.opt("text") as? String).orEmpty()
        return LiveHandOff(cancelled, if (control in CONTROLS) control else "", text)
    }

    val CONTROLS = listOf("look-control", "pose-control", "motion-control", "photo")
    // Instinct kinds that may be answered outside a call, with the account.
    private val STYLING_KINDS = setOf("look", "body", "pick", "photo-pose", "suggest")
}
