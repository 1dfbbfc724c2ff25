/*
 * Drives AppModel through pairing, sign-in and Mac chat jobs against the relay and the computer
 * that Stubs provides. Each test builds its app with pairedApp and then polls model or session
 * state with settle. Because the relay and computer answer on their own threads, results are
 * checked on both sides: on the phone's model and in computer.data. JUnit creates a new instance
 * for each test, so the field setup and init block run again every time.
 */
package com.mireto.companion.mac

import android.net.Uri
import android.os.Looper
import com.google.gson.Gson
import com.mireto.companion.AppModel
import com.mireto.companion.data.Vault
import com.mireto.companion.protocol.RelayTransport
import com.mireto.companion.protocol.StopKind
import com.mireto.companion.remote.RemoteRun
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.stubs.ComputerStub
import com.mireto.companion.stubs.RelayStub
import com.mireto.companion.stubs.Stubs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Mac jobs through AppModel, against the stand-in relay (on the shared stub server) and a
 *  stand-in computer signed in to the same account. */
@RunWith(RobolectricTestRunner::class)
class MacJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reset runs once per test instance, so chats, questions and answers from an earlier test do
     * not carry over.
     */
    private val stubs = Stubs.start().also { it.reset() }
    private val token = stubs.accounts.signIn("user@example.com")
    /**
     * The !! throws if the account service does not know the token it just issued.
     */
    private val user = stubs.accounts.of(token)!!.id
    private val computer = ComputerStub()

    init {
        // The relay is planned for this user first, then the computer connects with the same
        // token, so the phone and the computer belong to one account.
        stubs.relay.plan(user)
        computer.connect(OkHttpClient(), "https://${RelayStub.HOST}", token)
    }

    @After fun close() = computer.close()

    // Runs main-thread work until [done] holds, for at most ten seconds.
    private fun settle(done: () -> Boolean) {
        // The deadline uses wall time because the work being waited on happens off the main
        // looper.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One last idle and check after the loop lets a condition reached on the final pass still
        // succeed, while a real timeout fails with "timed out" rather than hanging.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", done())
    }

    /**
     * Pairs through the relay exchange with the computer's offer (the QR code's parser is blanked,
     * see README), keeps the pairing where the app reads it, then starts the app and signs in
     * through the login redirect with [signIn].
     */
    private fun pairedApp(signIn: String = token): AppModel {
        // The relay pairing exchange is a suspend call, bounded at ten seconds. "phone-1" is the
        // device name this pairing is created under.
        val pairing = runBlocking { withTimeout(10_000) { RelayTransport.pair(OkHttpClient(), computer.offer(), token, "phone-1") } }
        // The list is stored before AppModel is constructed, so the model finds the pairing when
        // it starts.
        Vault(app, "pairings").put("pairings", Gson().toJson(listOf(pairing)))
        // The token in the redirect defaults to the issued one; refusedLinkShowsItsStopPanel
        // passes one the account service never issued.
        return AppModel(app, null).also { it.completeSignIn(Uri.parse("mireto://login?accessToken=$signIn&userId=$user")) }
    }

    private fun openChat(model: AppModel, id: String): RemoteSession {
        // The list must be loaded first, because first() throws when no chat has the id.
        settle { model.remoteListLoaded }
        model.openRemote(model.remoteChats.first { it.optString("sessionId") == id })
        val session = model.remoteSession!!
        // Tests send right after this returns, so the session must both be loaded and accept
        // sends.
        settle { session.loaded && session.canSend }
        return session
    }

    @Test fun pairConnectAndListChats() {
        val model = pairedApp()
        settle { model.macStatus == "Online" && model.remoteListLoaded }
        assertEquals(setOf("chat-1", "chat-2"), model.remoteChats.map { it.getString("sessionId") }.toSet())
        assertEquals(setOf("helper", "assistant"), model.agents.map { it.commandName }.toSet())
        // Only chat-1 has an open question on the computer side, as
        // answeringTheAgentsQuestionReachesTheComputer also relies on.
        assertEquals(setOf("chat-1"), model.sessionsWithQuestions)
    }

    @Test fun sentMessageStreamsTheReply() {
        val model = pairedApp()
        val session = openChat(model, "chat-2")
        // A pace of 100 slows the computer's reply enough for the partial state to be seen.
        computer.data.pace = 100
        session.draft = "Hello Mac"
        session.submit()
        // Part of the reply shows while the stream is still open.
        settle { session.streaming && session.messages.last().plainText.startsWith("You") }
        settle { !session.streaming && session.messages.last().plainText == "You said: Hello Mac" }
        // The sent message sits just before the reply, as the second-to-last message.
        assertEquals("Hello Mac", session.messages[session.messages.size - 2].plainText)
        assertEquals(RemoteRun.IDLE, session.run)
    }

    @Test fun stopEndsTheRunningReply() {
        val model = pairedApp()
        val session = openChat(model, "chat-2")
        // A slower pace of 300 with a long message leaves time for the stop to land mid-reply.
        computer.data.pace = 300
        session.draft = "one two three four five six seven eight"
        session.submit()
        settle { session.streaming && session.messages.last().plainText.startsWith("You") }
        session.stopReply()
        settle { !session.streaming && !session.mutationBusy && session.run == RemoteRun.IDLE }
        // The last message must not be the full echo, and the computer must have marked the run
        // stopped.
        assertNotEquals("You said: one two three four five six seven eight", session.messages.last().plainText)
        assertEquals("stopped", computer.data.chat("chat-2")!!.getString("runStatus"))
    }

    @Test fun answeringTheAgentsQuestionReachesTheComputer() {
        val model = pairedApp()
        val session = openChat(model, "chat-1")
        settle { session.question != null }
        // The assertion below shows these arguments reach the computer as action "accept" with
        // summary "md".
        session.answer(true, "", listOf("md"))
        settle { session.question == null && !session.answering }
        assertNull(session.problem)
        assertEquals("accept" to "md", computer.data.answered.single().let { it.getString("action") to it.getString("summary") })
    }

    @Test fun renamePinAndDeleteAChat() {
        val model = pairedApp()
        settle { model.remoteListLoaded }
        // All three changes are issued without waiting between them, and the settle waits until
        // the list reflects all of them.
        model.renameRemote("chat-1", "Renamed")
        model.setRemotePinned("chat-1", true)
        model.deleteRemote("chat-2")
        settle { model.remoteChats.size == 1 && model.remoteChats.single().optBoolean("isPinned") && model.remoteChats.single().optString("title") == "Renamed" }
        val chat = computer.data.chat("chat-1")!!
        assertEquals("Renamed" to true, chat.getString("title") to chat.getBoolean("isPinned"))
        assertNull(computer.data.chat("chat-2"))
    }

    @Test fun refusedLinkShowsItsStopPanel() {
        // Signed in with a token the account service never issued: the relay refuses the link.
        val model = pairedApp(signIn = "at_not_issued")
        // The relay's refusal sets a SignedOut stop while the account itself stays signed in and
        // the Mac shows Offline.
        settle { model.remoteStop != null }
        assertEquals(StopKind.SignedOut, model.remoteStop)
        assertTrue(model.account.signedIn)
        assertEquals("Offline", model.macStatus)
    }
}
