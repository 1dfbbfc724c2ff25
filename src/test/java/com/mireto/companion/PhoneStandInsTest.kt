package com.mireto.companion

import android.net.Uri
import android.os.Looper
import com.mireto.companion.data.CloudBalance
import com.mireto.companion.data.CloudError
import com.mireto.companion.data.Instructions
import com.mireto.companion.data.InviteService
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.SpeechVoices
import com.mireto.companion.data.SyncedSettings
import com.mireto.companion.stubs.Audio
import com.mireto.companion.stubs.Stubs
import com.mireto.companion.stubs.UpdateService
import com.mireto.companion.update.AppReleases
import com.mireto.companion.update.BsPatch
import com.mireto.companion.voice.CloudSpeech
import com.mireto.companion.voice.SonioxStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone jobs that reach servers, run by the app's own code against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class PhoneStandInsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    @Before fun stubs() {
        Stubs.start().reset()
    }

    // Runs main-thread work until [done] holds, for at most fifteen seconds.
    private fun settle(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The browser's part of signing in: the page the app opens answers with the app's redirect.
    private fun signIn(model: AppModel): String {
        val page = Request.Builder().url("https://www.app.example/login?from=app&source=companion").build()
        val redirect = http.newCall(page).execute().use { it.header("Location")!! }
        model.completeSignIn(Uri.parse(redirect))
        return runBlocking { model.account.token()!! }
    }

    // Sends [text] as a phone message and waits for the reply to end; returns the chat's messages.
    private fun ask(model: AppModel, text: String): List<PhoneMessage> {
        model.setDraft(text)
        model.submitDraft()
        settle { !model.running }
        return model.active!!.messages
    }

    @Test fun signsInThroughTheRedirect() {
        val model = AppModel(app, null)
        val token = signIn(model)
        assertTrue(model.signedIn)
        assertEquals(Stubs.accounts.of(token)!!.id, model.account.userId)
        // The token is one the account service issued: it reads this account's (empty) balance.
        assertEquals(0L, runBlocking { CloudBalance.fetch(model.wire.client, token) })
    }

    @Test fun cloudChatIsRefusedWithoutPointsAndAnsweredOnceGranted() {
        val model = AppModel(app, null)
        val token = signIn(model)
        val refused = ask(model, "Hello there").last()
        assertEquals("failed", refused.status)
        assertTrue(refused.error!!, refused.error!!.contains("out of") && refused.error!!.contains("points"))

        Stubs.accounts.grantPoints(token, 10)
        val answered = ask(model, "Hello again").last()
        assertEquals("complete" to "You said: Hello again", answered.status to answered.text)
    }

    @Test fun readingALinkFeedsTheReply() {
        val model = AppModel(app, null)
        Stubs.accounts.grantPoints(signIn(model), 10)
        // The catalogue says the model uses tools, so the reply is offered them.
        settle { model.modelInfo(model.choice)?.toolUse == true }
        val messages = ask(model, "Read https://pages.example/tea.html and tell me how to brew it")
        assertEquals("read_link", messages.flatMap { it.toolCalls }.single().name)
        val reply = messages.last()
        assertEquals("complete", reply.status)
        assertTrue(reply.text, reply.text.contains("Brew it at about 80 °C"))
    }

    @Test fun settingsGoToTheServerAndComeBack() {
        val model = AppModel(app, null)
        val token = signIn(model)
        model.setInstructions("Answer in French", true)
        settle { Stubs.sync.record(token, "settings", "settings")?.payload?.optString("text") == "Answer in French" }
        assertEquals("Answer in French", Stubs.sync.record(token, "settings", "settings")?.payload?.optString("text"))

        // Another phone of the same account saves newer settings.
        val later = System.currentTimeMillis() + 1_000
        val other = SyncedSettings(Instructions(true, "Answer in Spanish", later)).json().toString()
        http.newCall(Request.Builder().url("https://sync.example/companion/v1/sync/records/settings/settings")
            .header("accessToken", token).header("x-sync-device", "other-phone").header("x-sync-updated-at", "$later")
            .put(other.toByteArray().toRequestBody()).build()).execute().close()
        model.refreshSync()
        settle { model.instructions.text == "Answer in Spanish" }
        assertEquals("Answer in Spanish", model.instructions.text)
    }

    @Test fun updateCheckFindsANewerReleaseAndItsPatchBuildsIt() {
        // The installed APK is the resource package Robolectric runs; the newer one is built on it.
        val installed = File(app.applicationInfo.sourceDir).readBytes()
        val newer = UpdateService.successor(installed, 3, "1.1")
        Stubs.updates.publish(3, "1.1", newer, base = installed, baseVersionCode = 2)

        val manifest = http.newCall(Request.Builder().url("https://updates.example/android/latest.json").build()).execute()
        val release = AppReleases.parse(manifest.use { it.body!!.string() })
        assertEquals(AppReleases.Decision.Offer, AppReleases.decide(release, 2, null, userInitiated = false))
        val patch = AppReleases.patchFor(release, 2, UpdateService.sha256(installed))!!
        val patchFile = File(app.cacheDir, "2-3.patch")
        http.newCall(Request.Builder().url(patch.url).build()).execute().use { patchFile.writeBytes(it.body!!.bytes()) }
        val built = ByteArrayOutputStream().also { BsPatch.apply(File(app.applicationInfo.sourceDir), patchFile, it) }.toByteArray()
        assertEquals(release.sha256, UpdateService.sha256(built))
        assertArrayEquals(newer, built)
    }

    @Test fun aFriendRedeemsTheInviteCode() {
        val model = AppModel(app, null)
        signIn(model)
        model.refreshInvites()
        settle { model.invites != null }
        val code = model.invites!!.code
        val friend = Stubs.accounts.signIn("friend@example.com")
        runBlocking { InviteService(http, { friend }).redeem(code) }
        model.refreshInvites()
        settle { model.invites!!.invited == 1 }
        assertEquals(1, model.invites!!.invited)
    }

    @Test fun dictationTurnsAudioIntoText() {
        val model = AppModel(app, null)
        Stubs.accounts.grantPoints(signIn(model), 10)
        val stream = SonioxStream(model.wire.client, {})
        stream.connect(runBlocking { model.cloudCredentials()!! }, listOf("en"), emptyList())
        // 1.5 s of sound in the microphone's 40 ms pieces.
        Audio.tone(1.5, 16_000).toList().chunked(1_280).forEach { stream.send(it.toByteArray()) }
        assertEquals("Heard 1.5 seconds of speech.", runBlocking { stream.finish(5_000) })
    }

    @Test fun liveVoiceIsAdmittedWithPointsAndTalksBack() {
        val model = AppModel(app, null)
        val token = signIn(model)
        val credentials = runBlocking { model.cloudCredentials()!! }
        assertEquals("outOfPoints", runBlocking { model.admitLive(credentials) }?.kind)

        Stubs.accounts.grantPoints(token, 10)
        assertEquals(null, runBlocking { model.admitLive(credentials) })
        val events = LinkedBlockingQueue<JSONObject>()
        val socket = model.connectLive(credentials, { events += it }, {})
        fun next(type: String): JSONObject {
            while (true) {
                val event = events.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $type")
                if (event.optString("type") == type) return event
            }
        }
        socket.send(JSONObject().put("type", "session.start").put("session", JSONObject()))
        assertTrue(next("session.started").getJSONObject("session").has("id"))
        socket.send(JSONObject().put("type", "session.commentary.append").put("content", "Greet the user."))
        assertEquals("Hello! I'm here ", next("session.output_transcript.delta").getString("delta"))
        assertTrue(next("session.output_audio.delta").getString("delta").isNotEmpty())
        socket.send(JSONObject().put("type", "session.close"))
        next("session.closed")
    }

    @Test fun cloudSpeechAudioFollowsTheText() {
        val model = AppModel(app, null)
        val token = signIn(model)
        val credentials = runBlocking { model.cloudCredentials()!! }
        val speech = CloudSpeech(model.wire.client)
        val refused = runCatching { runBlocking { speech.audio("Hello.", SpeechVoices.standard, credentials) } }.exceptionOrNull()
        assertEquals("outOfPoints", (refused as CloudError).kind)

        Stubs.accounts.grantPoints(token, 10)
        val short = runBlocking { speech.audio("Hello there.", SpeechVoices.standard, credentials) }
        val long = runBlocking { speech.audio("Hello there. ".repeat(10), SpeechVoices.standard, credentials) }
        assertTrue(long.size > 5 * short.size)
    }
}
