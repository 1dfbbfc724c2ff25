/*
 * Drives a RemoteSession against a RemotePreview on one runBlocking thread. Each test opens the
 * preview's chat through open and polls the session's fields with until. It then calls send, stop
 * or answer and checks the messages, run state, queue and question that follow.
 */
package com.mireto.companion.remote

import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.voice.live.MacSteps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A remote chat's jobs through RemoteSession and MacService, over the offline preview gateway. */
class RemoteSessionTest {
    /** Opens the preview's chat on screen in a session bound to [gateway] (the preview itself
     *  unless given), all on the test's one thread. */
    private fun open(
        queued: Boolean = false,
        gateway: (RemotePreview) -> CompanionGateway = { it },
        block: suspend (RemoteSession) -> Unit,
    ) = runBlocking {
        // A fresh Job replaces runBlocking's own, so the preview and session run on the test
        // thread's event loop, but cancelling this scope does not cancel the test's coroutine.
        val scope = CoroutineScope(coroutineContext + Job())
        val preview = RemotePreview(scope, queued)
        val session = RemoteSession(preview.chat, scope)
        session.bind(gateway(preview))
        session.appear()
        try {
            block(session)
        } finally {
            // Runs in finally, so the session is closed and the scope cancelled even when an
            // assertion in block fails.
            session.close()
            scope.cancel()
        }
    }

    /**
     * Polls every 10 ms, and each delay yields the single thread to the session's coroutines.
     * After 5 s withTimeout throws, which fails the test instead of hanging it.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(5_000) { while (!what()) delay(10) }

    @Test fun openingAChatLoadsItsMessages() = open { session ->
        until { session.loaded }
        assertEquals(listOf("u1", "a1"), session.messages.map { it.id })
        assertEquals("Prepare a clear launch checklist.", session.turns.first().ask?.plainText)
    }

    @Test fun sentMessageIsFollowedThroughTheStreamedReply() = open { session ->
        until { session.loaded && session.canSend }
        session.draft = "Hello Mac"
        session.send()
        // The reply's placeholder shows while the stream is still open.
        until { session.streaming && session.messages.any { it.id == "a-2" } }
        // The finished order is the preview's two messages, then the sent u-1, then the streamed
        // a-2 that first showed as a placeholder.
        until { !session.streaming && session.messages.map { it.id } == listOf("u1", "a1", "u-1", "a-2") }
        assertEquals("The Mac chat preview received your message.", session.messages.last().plainText)
        // Once the reply ends, the draft is expected to be cleared and the run to be back at IDLE.
        assertEquals("", session.draft)
        assertEquals(RemoteRun.IDLE, session.run)
    }

    @Test fun stopEndsTheRunningReplyAndParksTheQueue() = open(queued = true) { session ->
        // A running chat on screen is followed through the subscribe stream.
        until { session.streaming && session.pending.isNotEmpty() }
        session.stop()
        until { !session.streaming && !session.mutationBusy }
        assertEquals(RemoteRun.IDLE, session.run)
        // Checks that every entry still in pending is parked; all returns true on an empty list.
        assertTrue(session.pending.all { it.parked })
    }

    @Test fun answeringTheAgentsQuestionSendsItAndClearsIt() {
        val sent = mutableListOf<JSONObject>()
        open(gateway = { preview ->
            object : CompanionGateway by preview {
                override suspend fun request(path: String, body: JSONObject): JSONObject {
                    if (path.endsWith("answer_question")) sent.add(body)
                    return preview.request(path, body)
                }
            }
        }) { session ->
            until { session.question != null }
            assertEquals("approval-1", session.question?.id)
            // Answering true is expected to reach the gateway as action "accept" for approval-1
            // and to leave no problem on the session.
            session.answer(true, "", emptyList())
            until { session.question == null && !session.answering }
            assertEquals(listOf("approval-1" to "accept"), sent.map { it.getString("questionId") to it.getString("action") })
            assertNull(session.problem)
        }
    }

    @Test fun theRunningStepShowsTheFirstLineOfItsTitle() {
        // A running flow_step whose title spans two lines; runningStep is expected to return only
        // the text before the newline.
        val step = JSONObject().put("type", "flow_step").put("flowRunStatus", "running").put("title", "Reading the notes\nthen the mail")
        assertEquals("Reading the notes", MacSteps.runningStep(RemoteMessage("a-1", "assistant", listOf(step))))
    }
}
