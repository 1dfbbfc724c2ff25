/*
 * Round-trips ChatFile through ChatStore in a temporary folder. A chat holding every message kind
 * must load back equal to what was saved, and list must put the pinned chat first. After
 * recoverInterrupted, a reply still marked streaming must read back from disk as interrupted.
 */
package com.mireto.companion.data

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Chats written by ChatStore read back whole, in list order, and survive an interrupted reply. */
class ChatStoreTest {
    /**
     * Each test gets its own empty folder, which is removed afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Covers a voice message with an attachment, thinking, a tool call, replay JSON and a tool
     * result, so equality checks that each field survives being written and read.
     */
    private fun chat(id: String, updatedAt: Long, pinned: Boolean = false, status: String = "complete") = ChatFile(
        PhoneChat(id, "Weather", 1_000, updatedAt, pinned, ModelChoice("cloud", "openai/gpt-6-luna")),
        listOf(
            PhoneMessage(role = "user", text = "What's the weather?", createdAt = 1_000, isVoice = true,
                attachments = listOf(Attachment("a1", "pdf", "Forecast.pdf", "application/pdf", 2048, 3))),
            PhoneMessage(role = "assistant", thinking = "Look it up.", createdAt = 1_001,
                toolCalls = listOf(ToolCall("c1", "web_search", """{"query":"weather"}""", "sig")),
                replay = JsonParser.parseString("""[{"type":"reasoning","id":"r1"}]""")),
            PhoneMessage(role = "tool", createdAt = 1_002, toolResult = ToolResult("c1", "web_search", "[1] Sunny",
                sources = listOf(ToolSource("Sunny", "https://weather.example")), imageIds = listOf("i1"), errorKind = "other")),
            PhoneMessage(role = "assistant", text = "Sunny.", status = status, createdAt = 1_003),
        ),
    )

    @Test fun savedChatsLoadBackWholeAndPinnedFirst() {
        val store = ChatStore(folder.root)
        val old = chat("old", 2_000, pinned = true)
        val new = chat("new", 3_000)
        // The newer chat is saved first, so list's order can't come from the order of writes.
        store.save(new)
        store.save(old)
        assertEquals(new, store.load("new"))
        // The old chat has the earlier updatedAt (2000 against 3000) but is pinned, so it comes
        // first.
        assertEquals(listOf(old, new), store.list())
        // Gathers the user message's attachment id and the tool result's image id, in message
        // order.
        assertEquals(listOf("a1", "i1"), store.attachmentIds(new))
    }

    @Test fun aReplyLeftStreamingIsMarkedInterrupted() {
        val store = ChatStore(folder.root)
        store.save(chat("c", 2_000, status = "streaming"))
        store.recoverInterrupted()
        // A fresh store over the same folder, so the result is read back from disk.
        val loaded = ChatStore(folder.root).load("c")!!
        assertEquals(true, loaded.chat.isInterrupted)
        assertEquals("interrupted", loaded.messages.last().status)
    }
}
