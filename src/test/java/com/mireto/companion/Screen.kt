package com.mireto.companion

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.graphics.Canvas
import android.media.AudioTrack
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer

/**
 * Reads and drives what the app shows under Robolectric, the way a person would: the Compose
 * semantics of every window (the activity and the bottom sheets' own windows), clicks by visible
 * text, and a picture of the screen.
 */
object Screen {
    /**
     * Starts [MainActivity] with frames tied to the test's clock: the app's endless animations
     * (spinners, the avatar) would otherwise keep the main looper busy for ever.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        wakeComposeDispatcher()
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return controller
    }

    /**
     * Compose runs its frames and coroutines through one dispatcher for the whole process. When a
     * test ends while that dispatcher waits on a posted message, Robolectric drops the message
     * with the looper's queue and the dispatcher stays marked as scheduled: no later test's screen
     * would recompose. This clears the marks and posts the queued work again: dropping it would
     * lose process-wide coroutines too, such as the one that tells Compose of state written off
     * the main thread.
     */
    fun wakeComposeDispatcher() {
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]!! as CoroutineDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            main.javaClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(main, false)
        }
        main.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /**
     * Signs in from the welcome screen as a person would: the browser's part is the sign-in
     * stand-in's redirect, handed back to the activity; the avatar introduction, where it shows, is skipped.
     */
    fun signIn(controller: ActivityController<MainActivity>) {
        click("Sign In")
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString()
        val redirect = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        // The code is traded for the account's token over the network, on its own thread.
        until { !shows("Welcome to Mireto") }
        if (shows("Not now")) click("Not now")
        settle(2_000)
    }

    /** Runs the main looper's frames for [ms] milliseconds of clock, so animations end. */
    fun settle(ms: Long = 1_000) {
        repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Compose lays out what only asked to be redrawn (a list's scroll) when its window
            // draws, and Robolectric's windows don't draw.
            windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
        }
    }

    /** The windows' root views, bottom first. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance)
        return (views as List<View>).filter { it.isShown }
    }

    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every semantics node on screen, windows bottom first, each tree in order. */
    fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return windows().flatMap(::composeRoots).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** What a node shows or says: its text, field text and content description. */
    fun label(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).filter { it.isNotEmpty() }.joinToString(" | ")

    /** Every text on screen. */
    fun texts(): List<String> = nodes().map(::label).filter { it.isNotEmpty() }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** The topmost node showing [text]. */
    fun find(text: String): SemanticsNode =
        nodes().lastOrNull { text in label(it) } ?: error("\"$text\" is not on screen: ${texts()}")

    /** Clicks the topmost node showing [text], or the nearest clickable around it. */
    fun click(text: String) {
        var node: SemanticsNode? = find(text)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        requireNotNull(node) { "nothing clickable shows \"$text\"" }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Types [text] into the topmost field showing [field] (its label or its placeholder). */
    fun type(field: String, text: String) {
        var node: SemanticsNode? = find(field)
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        requireNotNull(node) { "no field shows \"$field\"" }.config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString(text))
        settle()
    }

    /** Runs frames until [done] holds, for at most fifteen seconds: the network's work runs on its own threads. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            settle(16)
            Thread.sleep(10)
        }
        settle()
    }

    /** The pieces of the topmost text showing [text] that are drawn on a background: find's marks. */
    fun marked(text: String): List<String> = find(text).config.getOrNull(SemanticsProperties.Text).orEmpty().flatMap { string ->
        string.spanStyles.filter { it.item.background.isSpecified }.map { string.text.substring(it.start, it.end) }
    }

    /** The screen's text tree, one node a line, indented by depth. */
    fun tree(): String = buildString {
        fun walk(node: SemanticsNode, depth: Int) {
            val label = label(node)
            if (label.isNotEmpty()) appendLine("  ".repeat(depth) + label)
            node.children.forEach { walk(it, if (label.isNotEmpty()) depth + 1 else depth) }
        }
        windows().flatMap(::composeRoots).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, 0) }
    }

    @Volatile private var speaking = 0

    /**
     * Grants the microphone and has it hear at its real pace (Robolectric's would answer at once):
     * quiet, or a tone while [speak] has some left, spoken once the app's [Speaker] has finished.
     */
    fun microphone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var due = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Each read ends a stretch after the one before, so the time spent between reads
                // isn't added on; after a pause (no call), it starts from now.
                val now = System.nanoTime()
                due = (if (now - due > 100_000_000) now else due) + size * 1_000_000_000L / 24_000
                Thread.sleep(maxOf(0L, (due - now) / 1_000_000))
                val talking = System.nanoTime() >= Speaker.playsUntil
                for (i in offset until offset + size) data[i] = if (talking && speaking > 0) (if (speaking-- % 110 < 55) 6_000 else -6_000).toShort() else 0
                return size
            }
        })
    }

    /** The microphone hears [seconds] of sound, then quiet again. */
    fun speak(seconds: Double) {
        speaking = (seconds * 24_000).toInt()
    }

    /** Draws every window, bottom first, into one PNG. */
    fun picture(file: File) {
        val windows = windows()
        val base = windows.first()
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * Robolectric's AudioTrack drops 16-bit writes and plays nothing: this speaker takes them, half a
 * second at most ahead of what has played, and plays them at their real pace (24 kHz), so its
 * playback head moves as a device's does.
 */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    private var written = 0L

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = synchronized(Speaker) {
        val now = System.nanoTime()
        val count = minOf(size.toLong(), 12_000 - frames(playsUntil - now)).coerceAtLeast(0).toInt()
        playsUntil = maxOf(playsUntil, now) + count * 1_000_000_000L / 24_000
        written += count
        count
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = synchronized(Speaker) { (written - frames(playsUntil - System.nanoTime())).toInt() }

    @Implementation
    override fun flush() = synchronized(Speaker) { playsUntil = System.nanoTime() }

    private fun frames(nanos: Long) = maxOf(0L, nanos) * 24_000 / 1_000_000_000

    companion object {
        /** When all that the app's speakers were given has played, on System.nanoTime. */
        @Volatile var playsUntil = 0L
    }
}
