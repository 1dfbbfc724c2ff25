package com.mireto.companion.mac

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import com.mireto.companion.AppModel
import com.mireto.companion.MainActivity
import com.mireto.companion.Screen
import com.mireto.companion.Speaker
import com.mireto.companion.data.obj
import com.mireto.companion.remote.MacFileTransfers
import com.mireto.companion.stubs.ComputerStub
import com.mireto.companion.stubs.RelayStub
import com.mireto.companion.stubs.SignInService
import com.mireto.companion.stubs.Stubs
import com.mireto.companion.voice.live.LiveVoiceSession
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The Mac screens through MainActivity: the sidebar's Mac chats, the remote chat page, its
 *  question card and the header's usage sheet, against the stand-in relay and computer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi", shadows = [Speaker::class])
class MacScreensTest {
    private val stubs = Stubs.start().also { it.reset() }
    private val computer = ComputerStub()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()

    init {
        // The computer signs in to the account the welcome screen signs the phone in to.
        val token = stubs.accounts.signIn(SignInService.EMAIL)
        stubs.relay.plan(stubs.accounts.of(token)!!.id)
        computer.connect(OkHttpClient(), "https://${RelayStub.HOST}", token)
    }

    @After fun close() {
        computer.close()
        // A stopped activity's screen takes no more frames, so no animation of it runs on through
        // the next test's setup.
        if (::controller.isInitialized) controller.pause().stop()
        Screen.wakeComposeDispatcher()
    }

    // Compose lays out only when it draws, and Robolectric does not draw the window after an
    // invalidation: each frame here lays the Compose roots out the way a drawn frame would.
    private fun frames(ms: Long = 1_000) = repeat((ms / 16).toInt()) {
        Screen.settle(16)
        fun roots(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        Screen.windows().flatMap(::roots).forEach { it.measureAndLayoutForTest() }
    }

    // Whether the computer's chat [sessionId] keeps a message with [text]. Its routes change its
    // data on their own threads, under its lock.
    private fun keeps(sessionId: String, text: String) =
        synchronized(computer.data) { computer.data.messages.getValue(sessionId).any { text in it.toString() } }

    // Runs frames until [done] holds, for at most ten seconds of real time (the relay answers on
    // its own threads).
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            frames(48)
            Thread.sleep(10)
        }
        assertTrue("timed out on:\n${Screen.tree()}", done())
    }

    private fun click(text: String) {
        Screen.click(text)
        frames()
    }

    /**
     * Starts the app, signs in through the welcome screen and pairs with the computer's offer
     * through the activity's model (the QR code's parser is blanked, see README), then waits until
     * the Mac is online and its chats are listed.
     */
    private fun pairedApp(): AppModel {
        controller = Screen.launch()
        Screen.signIn(controller)
        val model = ViewModelProvider(controller.get())[AppModel::class.java]
        runBlocking { withTimeout(10_000) { model.pair(computer.offer()) } }
        until { model.macStatus == "Online" && model.remoteListLoaded }
        return model
    }

    /** Opens the Mac chat [title] from the sidebar and waits until it can take a message. */
    private fun openFromSidebar(model: AppModel, title: String) {
        click("Open sidebar")
        click(title)
        until { model.page == "remotechat" && model.remoteSession?.let { it.loaded && it.canSend } == true }
    }

    // The nearest node at or around the topmost one showing [text] that has [action].
    private fun around(text: String, action: SemanticsPropertyKey<*>): SemanticsNode {
        var node: SemanticsNode? = Screen.find(text)
        while (node != null && action !in node.config) node = node.parent
        return requireNotNull(node) { "nothing around \"$text\" has $action" }
    }

    @Test fun sidebarListsMacChatsAndTheChatPageStreamsTheReply() {
        val model = pairedApp()
        click("Open sidebar")
        assertTrue(Screen.shows("Release notes, on your Mac") && Screen.shows("Weekend plans, on your Mac"))
        // The Remote row opens the Mac's page, which lists its chats too (a project's under its name).
        click("Remote")
        assertTrue(model.page == "remote" && Screen.shows("Release notes, Launch"))
        click("Weekend plans")
        until { model.page == "remotechat" && Screen.shows("A walk by the lake.") }
        assertTrue(Screen.shows("Ideas for Saturday?"))

        computer.data.pace = 300
        until { model.remoteSession!!.canSend && Screen.shows("Message Assistant") }
        around("Message Assistant", SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString("Hello Mac"))
        frames()
        click("Send message")
        // Part of the reply shows while it still streams, then all of it below the sent message.
        until { model.remoteSession!!.streaming && Screen.texts().any { it.startsWith("You") && it != "You said: Hello Mac" } }
        until { !model.remoteSession!!.streaming && Screen.shows("You said: Hello Mac") }
        val texts = Screen.texts()
        assertTrue(texts.indexOf("Hello Mac") in 0 until texts.indexOfFirst { "You said: Hello Mac" in it })
    }

    @Test fun answeringTheQuestionCardReachesTheComputer() {
        val model = pairedApp()
        openFromSidebar(model, "Release notes")
        until { Screen.shows("Which format?") }
        assertTrue(Screen.shows("How should the release notes be delivered?"))
        click("Markdown")
        click("Send")
        until { computer.data.answered.isNotEmpty() && !Screen.shows("Which format?") }
        assertEquals("accept" to "md", computer.data.answered.single().let { it.getString("action") to it.getString("summary") })
    }

    @Test fun hubTaskRowsStartAndStopOnTheComputer() {
        // Release notes is a hub on the computer: its first task runs (slowly), the second waits its turn.
        computer.data.pace = 5_000
        computer.data.enter("chat-1")
        computer.data.ask("chat-1", "Draft the changelog")
        val table = computer.data.ask("chat-1", "Book a table for four")
        val model = pairedApp()
        openFromSidebar(model, "Release notes")
        until { Screen.shows("Draft the changelog, Working…") && Screen.shows("Book a table for four, Waiting to start") }
        click("Book a table for four, Waiting to start")
        click("Start now")
        until { table.getString("state") == "running" && Screen.shows("Book a table for four, Working…") }
        click("Stop")
        until { table.getString("state") == "stopped" && Screen.shows("Book a table for four, Stopped") }
    }

    @Test fun hubTaskRowsAnswerTheQuestionsTheirTasksAsk() {
        // Two hub tasks each ask a question in their chat on the computer; the second waits its turn.
        computer.data.enter("chat-1")
        val (print, mail) = listOf("Print the notes", "Mail the notes").map { text ->
            synchronized(computer.data) {
                computer.data.ask("chat-1", text).also {
                    computer.data.questions += obj("id" to "q-$text", "sessionId" to it.getString("sessionId"), "title" to "Which paper?", "mode" to "select",
                        "options" to JSONArray().put(obj("label" to "A4", "value" to "a4")).put(obj("label" to "Letter", "value" to "letter")))
                }
            }
        }
        val model = pairedApp()
        openFromSidebar(model, "Release notes")
        until { Screen.shows("Print the notes, Which paper?") && Screen.shows("Letter") }
        click("Letter")
        until { print.getString("state") == "done" && Screen.shows("Print the notes, You said: Print the notes") }
        assertEquals("accept" to "letter", computer.data.answered.last().let { it.getString("action") to it.getString("summary") })
        until { Screen.shows("Mail the notes, Which paper?") }
        click("Skip this question")
        until { mail.getString("state") == "done" && Screen.shows("Mail the notes, You said: Mail the notes") }
        assertEquals("cancel" to "q-Mail the notes", computer.data.answered.last().let { it.getString("action") to it.getString("id") })
    }

    @Test fun headerOpensTheUsageSheetWithTheComputersFigures() {
        val model = pairedApp()
        openFromSidebar(model, "Weekend plans")
        click("Chat options")
        click("Context & Usage")
        until { Screen.shows("This conversation") && Screen.shows("Messages") }
        assertTrue(Screen.shows("Latest request · GPT-5.5") && Screen.shows("Messages, 2 messages"))
        click("Usage")
        assertTrue(Screen.shows("1 request · 1 model") && Screen.shows("108 tokens"))
    }

    @Test fun macSettingsRemovesThePairedMacAndHomeReturnsToThePhone() {
        val model = pairedApp()
        assertTrue(Screen.shows("What should your Mac do?") && Screen.shows("Runs on: Test Mac, Online"))
        click("Agent:")
        click("Provider Settings")
        assertTrue(Screen.texts().containsAll(listOf("Mac", "Test Mac", "Online")))
        click("Test Mac")
        click("Remove")
        until { !model.paired && model.connectedPairingId == null }
        click("Back")
        click("Close")
        assertTrue(Screen.shows("How can I help?") && Screen.shows("Runs on: This Android"))
        click("Open sidebar")
        click("Remote")
        assertTrue(Screen.shows("Pair a Mac"))
    }

    @Test fun composerAttachesAFileAndStopsTheReply() {
        // The transfers keep the first cache folder of the process, and each test's app has its own.
        MacFileTransfers::class.java.getDeclaredField("root").apply { isAccessible = true }.set(MacFileTransfers, null)
        val model = pairedApp()
        openFromSidebar(model, "Weekend plans")
        // "+" offers the document picker; the picked file comes back as its result.
        click("Add photos, files and tools")
        click("Choose File")
        val file = activity.cacheDir.resolve("plan.txt").apply { writeText("Lake at ten.") }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { Screen.shows("Remove plan.txt") }

        computer.data.pace = 300
        Screen.type("Message Assistant", "Walk by the lake at ten?")
        click("Send message")
        until { Screen.shows("Stop reply") }
        click("Stop reply")
        until { computer.data.chat("chat-2")!!.optString("runStatus") == "stopped" && !model.remoteSession!!.streaming }
        assertEquals("Lake at ten.", computer.data.files["/Users/test/Library/attachments/plan.txt"]?.decodeToString())
        assertTrue(!Screen.shows("Remove plan.txt") && Screen.shows("plan.txt") && Screen.shows("Walk by the lake at ten?"))
        // The sent file is kept as a finished download, and its menu shares it.
        around("plan.txt", SemanticsActions.OnLongClick).config[SemanticsActions.OnLongClick].action!!()
        frames()
        click("Share…")
        @Suppress("DEPRECATION")
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals(Intent.ACTION_SEND, shared?.action)
    }

    @Test fun forkFromHereOpensTheForkWithItsFirstMessageInEdit() {
        val model = pairedApp()
        openFromSidebar(model, "Weekend plans")
        click("Fork from here")
        until { model.remoteSession?.chat?.sessionId.let { it != null && it != "chat-2" } && Screen.shows("Editing an earlier message") }
        val fork = model.remoteSession!!
        assertEquals("Ideas for Saturday?", fork.draft)
        around("Mac message", SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString("Ideas for Sunday?"))
        frames()
        click("Send edit")
        until { computer.data.messages[fork.chat.sessionId]?.firstOrNull()?.toString()?.contains("Ideas for Sunday?") == true }
        assertTrue(computer.data.messages.getValue("chat-2").first().toString().contains("Ideas for Saturday?"))
    }

    @Test fun talkToPuppyCallsTheMacChatAndItsTurnsReachTheComputer() {
        stubs.accounts.grantPoints(stubs.accounts.signIn(SignInService.EMAIL), 10_000)
        Screen.microphone()
        val model = pairedApp()
        openFromSidebar(model, "Weekend plans")
        click("Talk to Puppy")
        until { model.voice.phase == LiveVoiceSession.Phase.active }
        until { keeps("chat-2", "Hello! I'm here and listening.") }
        // A long spoken turn is work for the computer: its reply is spoken back and kept in the chat.
        Screen.speak(2.5)
        until { keeps("chat-2", "Okay. You said: Heard 2.5 seconds of speech.") }
        click("End voice chat")
        until { !model.voice.isActive }
    }

    @Test fun aSpokenRequestInAHubCallBecomesATaskAndTheCallTellsWhenItEnds() {
        stubs.accounts.grantPoints(stubs.accounts.signIn(SignInService.EMAIL), 10_000)
        Screen.microphone()
        computer.data.enter("chat-1")
        val model = pairedApp()
        openFromSidebar(model, "Release notes")
        click("Talk to Puppy")
        until { model.voice.phase == LiveVoiceSession.Phase.active }
        Screen.speak(2.5)
        // The task's row shows its result, and the call tells of it once it has ended (the call's
        // words are kept in the chat on the computer). A list that stopped following the latest
        // message is brought down with its arrow, as one would.
        until {
            if (Screen.shows("Scroll to the latest message")) Screen.click("Scroll to the latest message")
            Screen.shows("Heard 2.5 seconds of speech., You said: Heard 2.5 seconds of speech.") &&
                keeps("chat-1", "Okay. Heard 2.5 seconds of speech.: You said")
        }
        assertEquals("voice", computer.data.tasks.single().getString("via"))
        click("End voice chat")
    }
}
