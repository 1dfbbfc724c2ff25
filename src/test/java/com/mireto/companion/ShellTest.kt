package com.mireto.companion

import androidx.lifecycle.ViewModelProvider
import com.mireto.companion.data.ChatFile
import com.mireto.companion.data.ChatStore
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneChat
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.stubs.Stubs
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app as it starts: MainActivity's shell, its home page and the sidebar. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Before fun stubs() {
        Stubs.start().reset()
    }

    @Test fun startsOnHomeAndTheSidebarListsStoredChatsUntilBack() {
        // A chat this phone had stored before the app started.
        val app = RuntimeEnvironment.getApplication()
        ChatStore(File(app.filesDir, "chats")).save(ChatFile(
            PhoneChat("c1", "Weather in Lisbon", 1_000, 2_000, false, ModelChoice("cloud", "openai/gpt-6-luna")),
            listOf(PhoneMessage(role = "user", text = "What's the weather?", createdAt = 1_000)),
        ))
        val controller = Screen.launch()
        assertTrue(Screen.shows("Welcome to Mireto"))
        Screen.signIn(controller)
        val model = ViewModelProvider(controller.get())[AppModel::class.java]
        assertTrue(model.page == "home" && Screen.shows("Ask anything"))
        // With no Mac paired, home is the phone's: no Mac title, no offline card.
        assertTrue(Screen.shows("How can I help?") && Screen.shows("Runs on: This Android") && !Screen.shows("is offline"))

        Screen.click("Open sidebar")
        assertTrue(model.sidebar)
        assertTrue(Screen.shows("Weather in Lisbon"))

        controller.get().onBackPressedDispatcher.onBackPressed()
        Screen.settle()
        assertFalse(model.sidebar)
        assertFalse(controller.get().isFinishing)
        // Stopped, its screen takes no more frames while the next test is set up.
        controller.pause().stop()
    }
}
