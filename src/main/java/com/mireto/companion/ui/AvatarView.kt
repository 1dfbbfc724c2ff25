/*
 * Shows the avatar page in a Compose-hosted WebView that is served from app assets and stored
 * packs through an intercepted asset host. A document-start script gives the page a
 * webkit.messageHandlers bridge, and its messages arrive through the AndroidPuppy listener. Store
 * requests go to a background queue; instinct asks, ready, shown and error messages go to
 * PuppyFeed or the view's state, and pending asks are answered through window.__androidReply.
 * Mood, bust and area are pushed as script calls on each page load, each ready and each change,
 * and lifecycle or stage changes toggle the page's visibility.
 */
package com.mireto.companion.ui

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.mireto.companion.data.AvatarCovers
import com.mireto.companion.data.AvatarKeepsakes
import com.mireto.companion.data.AvatarPrefs
import com.mireto.companion.data.AvatarStore
import com.mireto.companion.data.CharacterCatalogue
import com.mireto.companion.data.PuppyAssets
import com.mireto.companion.voice.live.PuppyFeed

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/** Gives the page a webkit.messageHandlers bridge: puppy posts messages, store and instinct
 *  ask for an answer that comes back through window.__androidReply. */
internal const val AVATAR_BRIDGE_SCRIPT = """(()=>{const P={};let n=0;const post=m=>AndroidPuppy.postMessage(JSON.stringify(m));const ask=type=>({postMessage:body=>new Promise((ok,no)=>{const id=String(++n);P[id]=ok;try{post({type,id,body});}catch(e){delete P[id];no(e);}})});window.__androidReply=(id,value)=>{const ok=P[id];if(ok){delete P[id];ok(value);}};window.webkit={messageHandlers:{puppy:{postMessage:post},store:ask('__store'),instinct:ask('__instinct')}};})();"""

/**
 * Caps the raw message length in characters at 1 MiB (1,048,576); a message of that length or
 * longer is dropped without parsing.
 */
private const val MESSAGE_LIMIT = 1_048_576
/**
 * Applies to store requests and android-answer messages: 17 × 1024 × 1024 = 17,825,792 characters,
 * again compared with >=, so a message of exactly that length is dropped.
 */
private const val STORE_LIMIT = 17 * 1024 * 1024

/** The area as the page wants it: x, y, width, height, or null when absent or not finite. */
internal fun avatarAreaScript(area: Rect?): String {
    // Turns corners into x, y, width, height; Rect(10, 20, 110, 70) gives "10.0000, 20.0000,
    // 100.0000, 50.0000", and a NaN or infinite value makes args null.
    val args = area?.let { listOf(it.left, it.top, it.right - it.left, it.bottom - it.top) }
        ?.takeIf { values -> values.all { it.isFinite() } }
        ?.joinToString(", ") { String.format(Locale.US, "%.4f", it.toDouble()) }
    // A null args is interpolated as the text null, so an absent area calls
    // window.puppy?.area?.(null).
    return "window.puppy?.area?.($args)"
}

/** Resolves a pending ask; U+2028/2029 are escaped for the script. */
internal fun avatarReplyScript(id: String, answer: JSONObject): String =
    "window.__androidReply?.(${JSONObject.quote(id)},${
        answer.toString()
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")
    })"

/** Answers store requests off the main thread, one at a time. */
private val keepsakesQueue: ExecutorService =
    Executors.newSingleThreadExecutor { Thread(it, "avatar-keepsakes") }

/** The highest refresh rate among the display's modes, or 60 when unknown. */
private fun topRefreshRate(context: Context): Int = runCatching {
    // A missing window service (the !!), a failed lookup or an empty mode list (maxOf throws) all
    // fall through runCatching to 60.
    @Suppress("DEPRECATION")
    val display = context.getSystemService(WindowManager::class.java)!!.defaultDisplay
    // toInt truncates, so a 119.88 Hz mode reports 119.
    display.supportedModes.maxOf { it.refreshRate }.toInt()
}.getOrDefault(60)

/** The puppy avatar in a WebView. [area] null with [stage] sends a null area to the page;
 *  [touchable] false lets touches pass through. */
@Composable
internal fun AvatarView(
    modifier: Modifier,
    mood: String = "idle",
    alpha: Float = 1f,
    bust: Float? = null,
    area: Rect? = null,
    touchable: Boolean = true,
    stage: Boolean = false,
    onReady: () -> Unit = {},
    onShown: () -> Unit = {},
) {
    val context = LocalContext.current
    // The WebView and its clients are created once, so they read callbacks and mood through these
    // updated states to see the latest values rather than the first ones.
    val readyHandler by rememberUpdatedState(onReady)
    val shownHandler by rememberUpdatedState(onShown)
    val currentMood by rememberUpdatedState(mood)
    // Only a given area or a stage sends an area script.
    val liveArea = area != null || stage
    val areaScript = remember(area, stage) { if (liveArea) avatarAreaScript(area) else null }
    // The framing is re-sent after every page load and ready.
    val framing = remember(bust, areaScript) {
        buildString {
            // For bust 0.5 this appends ";window.puppy?.bust?.(true, 0.5)".
            if (bust != null) append(";window.puppy?.bust?.(true, ${bust.toDouble()})")
            if (areaScript != null) append(";").append(areaScript)
        }
    }
    val currentFraming by rememberUpdatedState(framing)
    val lifecycleOwner = LocalLifecycleOwner.current
    // The page draws only while started and, off the stage, only while no stage covers it.
    val drawing = remember(lifecycleOwner, stage) {
        {
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                (stage || !PuppyFeed.onStage)
        }
    }
    var shown by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var attempt by remember { mutableIntStateOf(0) }
    // A one-slot holder lets the long-lived message listener and the dispose step share the page
    // handle that is created on the first ready.
    val page = remember { arrayOfNulls<PuppyFeed.PuppyPage>(1) }
    // Built once per composition and handed to AndroidView as-is, so page state survives
    // recompositions.
    val web = remember {
        PuppyWebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // A fully transparent background lets only the page's drawing show over the content
            // behind it.
            setBackgroundColor(0x00000000)
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.domStorageEnabled = false
            settings.mediaPlaybackRequiresUserGesture = true
            settings.setSupportZoom(false)

            webViewClient = object : WebViewClient() {
                // Every finished load gets the current visibility, mood and framing, because a
                // freshly loaded page starts without them.
                override fun onPageFinished(view: WebView, url: String) {
                    val visible = if (drawing()) "true" else "false"
                    view.evaluateJavascript(
                        "window.puppy?.visible?.($visible);window.puppy?.mood?.(${JSONObject.quote(currentMood)})$currentFraming",
                        null
                    )
                }

                /** Serves only the asset host's paths; traversal segments and other origins are refused. */
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
                    val url = request.url
                    // "/models/a.glb" becomes "models/a.glb", the form PuppyAssets resolves.
                    val relativePath = url.path.orEmpty().removePrefix("/")
                    // An empty segment from a double slash is not refused; only "." and ".."
                    // segments are.
                    val segments = relativePath.split('/')
                    val allowed = url.scheme == "https" &&
                        url.host == "appassets.androidplatform.net" &&
                        segments.none { it == ".." || it == "." }

                    if (!allowed) {
                        // Any other scheme, host or a dot segment gets an empty 403 body.
                        return WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                    }
                    val mime = PuppyAssets.mimeType(relativePath)

                    // An exception from PuppyAssets.body or from opening a bundled asset becomes
                    // null and so a 404 below.
                    val body = runCatching {
                        PuppyAssets.body(relativePath, AvatarStore.all(context)) { name -> runCatching { context.assets.open(name) }.getOrNull() }
                    }.getOrNull()

                    // Bytes and Stream bodies send their length, while a Bundled asset's length is
                    // unknown and is left out.
                    return when (body) {
                        is PuppyAssets.Body.Bytes ->
                            okResponse(mime, body.data.size.toLong(), ByteArrayInputStream(body.data))
                        is PuppyAssets.Body.Stream ->
                            okResponse(mime, body.size, body.pack.open(body.entry))
                        is PuppyAssets.Body.Bundled ->
                            okResponse(mime, null, body.input)
                        null -> WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                    }
                }

                // Returning true cancels every navigation the page starts, so the view only
                // changes page through loadPage.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
            }
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    // Console text is never logged; an error only leaves a marker.
                    if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.i("avatar", "renderer error")
                    return true
                }
            }

            // Without both features no bridge is installed.
            if (
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
            ) {
                // The bridge script's post calls AndroidPuppy.postMessage; only messages from the
                // asset origin reach this listener.
                WebViewCompat.addWebMessageListener(
                    this,
                    "AndroidPuppy",
                    setOf("https://appassets.androidplatform.net"),
                    WebViewCompat.WebMessageListener { view, message, _, isMainFrame, _ ->
                        val raw = message.data ?: return@WebMessageListener
                        // Messages from subframes are ignored.
                        if (!isMainFrame) return@WebMessageListener
                        // The bridge serializes {type,id,body} in that key order, so a store ask
                        // always starts with this text and is recognised before any parsing.
                        if (raw.startsWith("{\"type\":\"__store\"")) {
                            // An oversized store ask gets no reply, so its promise in the page is
                            // never settled.
                            if (raw.length >= STORE_LIMIT) return@WebMessageListener
                            // Answered off the main thread; the reply is posted back to the view.
                            val appContext = view.context.applicationContext
                            keepsakesQueue.execute {
                                // Text that fails to parse is dropped here, on the queue's thread.
                                val envelope = runCatching { JSONObject(raw) }.getOrNull() ?: return@execute
                                val reply = AvatarKeepsakes.shared(appContext).answer(envelope.opt("body"))
                                // The answer is evaluated back on the view's thread, and skipped
                                // once dispose has marked the view destroyed.
                                view.post {
                                    (view as? PuppyWebView)?.takeUnless { it.destroyed }
                                        ?.evaluateJavascript(
                                            avatarReplyScript(envelope.optString("id"), reply),
                                            null,
                                        )
                                }
                            }
                            return@WebMessageListener
                        }
                        // Messages of type android-answer get the larger store limit; every other
                        // type is held to 1 MiB.
                        val replyLimit = if (raw.startsWith("{\"type\":\"android-answer\"")) STORE_LIMIT else MESSAGE_LIMIT
                        if (raw.length >= replyLimit) return@WebMessageListener

                        val message = runCatching { JSONObject(raw) }.getOrNull() ?: return@WebMessageListener
                        // All non-store handling runs in a later turn of the view's message queue.
                        view.post {
                            when (message.optString("type")) {
                            // Without an attached page the answer is off.
                            "__instinct" -> {
                                // The reply reuses the page's ask id so __androidReply resolves
                                // the matching promise.
                                val id = message.optString("id")
                                val reply: (JSONObject) -> Unit = { answer ->
                                    if (!this@apply.destroyed) view.evaluateJavascript(avatarReplyScript(id, answer), null)
                                }
                                // Before the first ready there is no page handle, so an instinct
                                // ask is answered with state off.
                                val active = page[0]
                                if (active != null) {
                                    PuppyFeed.askInstinct(active, message.opt("body"), reply)
                                } else {
                                    reply(JSONObject().put("state", "off"))
                                }
                            }

                            "ready" -> {
                                // A ready page gets the same visibility, mood and framing as after
                                // a page load.
                                view.evaluateJavascript(
                                    "window.puppy?.visible?.(${if (drawing()) "true" else "false"});" +
                                        "window.puppy?.mood?.(${JSONObject.quote(currentMood)})" +
                                        currentFraming,
                                    null,
                                )
                                // Non-string entries are skipped, and a missing clips array gives
                                // an empty cast.
                                val cast = message.optJSONArray("clips")?.let { array ->
                                    (0 until array.length()).mapNotNull { array.opt(it) as? String }
                                }.orEmpty()
                                // The page handle is made once and kept for later readies.
                                val active = page[0] ?: object : PuppyFeed.PuppyPage {
                                    // Scripts PuppyFeed runs after dispose are dropped.
                                    override fun run(script: String) {
                                        if (!this@apply.destroyed) view.evaluateJavascript(script, null)
                                    }
                                }.also { page[0] = it }
                                val manifest = CharacterCatalogue.parse(message.opt("catalogue"))
                                // The stage flag tells PuppyFeed whether this page is the stage
                                // instance.
                                PuppyFeed.attach(active, cast, manifest, stage)
                                PuppyFeed.drawCoverIfMissing(AvatarCovers.shared(view.context))
                                readyHandler()
                            }

                            "shown" -> {
                                // A page that has shown clears the retry count, so later errors
                                // get the full two retries again.
                                attempt = 0
                                failed = false
                                shown = true
                                shownHandler()
                            }
                            "error" -> {
                                // The first error reloads after 1 s and the second after 2 s; a
                                // third error without a shown in between marks the avatar failed.
                                if (attempt < 2) {
                                    attempt += 1
                                    view.postDelayed({ if (!this@apply.destroyed) this@apply.loadPage() }, attempt * 1_000L)
                                } else {
                                    failed = true
                                }
                            }
                            // Anything else goes to the feed through the attached page.
                            else -> page[0]?.let { PuppyFeed.received(it, message) }
                        }
                    }
                    },
                )
                // Installs the bridge before any page script runs.
                WebViewCompat.addDocumentStartJavaScript(
                    this,
                    AVATAR_BRIDGE_SCRIPT,
                    setOf("https://appassets.androidplatform.net"),
                )
            }

            // Falls back to the puppy when the chosen character is no longer held, then loads
            // the page with the character's saved look.
            loadPage = {
                val character = PuppyFeed.character
                if (character != "puppy" &&
                    AvatarStore.holding(character, AvatarStore.all(context)) == null
                ) PuppyFeed.setCharacter("puppy")

                loaded = PuppyFeed.loads
                loadUrl(
                    AvatarPrefs.page(
                        PuppyFeed.quality,
                        PuppyFeed.character,
                        AvatarPrefs.savedLook(PuppyFeed.prefs, PuppyFeed.character),
                        topRefreshRate(context),
                    ))
            }
            // Starts the first load as soon as the view is built.
            loadPage.invoke()
        }
    }

    // The update block runs on each recomposition, resending the mood and applying alpha and touch
    // pass-through.
    AndroidView(
        factory = { web },
        modifier = modifier.semantics {
            // The failed label wins over the shown one.
            contentDescription = if (failed) "Puppy Avatar unavailable" else if (shown) "Puppy Avatar" else "Puppy Avatar loading"
        },
        update = {
            it.evaluateJavascript("window.puppy?.mood?.(${JSONObject.quote(mood)})", null)
            it.alpha = alpha
            it.passThrough = !touchable
        },
    )

    // Reloads when the feed's load count differs from the one the view loaded.
    LaunchedEffect(web, PuppyFeed.loads) {
        // The view records PuppyFeed.loads as loaded when it loads a page, so a changed count
        // means a reload is due; the retry state is cleared first.
        if (PuppyFeed.loads != web.loaded) {
            attempt = 0
            failed = false
            web.loadPage.invoke()
        }
    }

    // When the stage flag in PuppyFeed changes, only non-stage views re-send visibility, since
    // drawing ignores the stage flag for the stage view.
    LaunchedEffect(web, PuppyFeed.onStage) {
        if (!stage) {
            web.evaluateJavascript("window.puppy?.visible?.(${if (drawing()) "true" else "false"})", null)
        }
    }

    // Sends the area script whenever it changes.
    LaunchedEffect(web, areaScript) {
        areaScript?.let { web.evaluateJavascript(it, null) }
    }

    // Keyed on the owner, so a new owner moves the observer to its lifecycle.
    DisposableEffect(web, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // The WebView resumes first, so the visibility script reaches a running page.
                    web.onResume()
                    web.evaluateJavascript("window.puppy?.visible?.(${if (drawing()) "true" else "false"})", null)
                }

                Lifecycle.Event.ON_STOP -> {
                    // The page is told to hide before the WebView pauses, while it can still run
                    // the call.
                    web.evaluateJavascript("window.puppy?.visible?.(false)", null)
                    web.onPause()
                }

                else -> Unit
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        // Teardown runs in a fixed order: the handle is detached from PuppyFeed, then the
        // destroyed flag is set before destroy, so replies and scripts that are already queued
        // skip the view.
        onDispose {
            page[0]?.let { PuppyFeed.detach(it) }
            web.destroyed = true
            lifecycleOwner.lifecycle.removeObserver(observer)
            web.stopLoading()
            web.onPause()
            web.destroy()
        }
    }
}

/** Builds the asset response; an unknown length omits Content-Length. */
private fun okResponse(mime: String, length: Long?, input: InputStream): WebResourceResponse {
    // No-cache is sent on every response, so the page requests assets again rather than using a
    // cached copy.
    val headers = buildMap {
        if (length != null) put("Content-Length", length.toString())
        put("Cache-Control", "no-cache")
    }

    // The charset is set to UTF-8 for every response, including binary assets.
    return WebResourceResponse(mime, "UTF-8", 200, "OK", headers, input)
}
