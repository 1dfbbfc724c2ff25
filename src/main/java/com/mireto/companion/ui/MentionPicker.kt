package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

import com.mireto.companion.remote.MacService
import com.mireto.companion.remote.Mention

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The lifecycle of the @-mention picker: debounced lookup, stale
 * response rejection, open and close state, editing keys, and the one
 * path that picks a result, [choose].
 */
class MentionPicker(
    private val scope: CoroutineScope,
    private val announce: (String) -> Unit,
    private val tap: () -> Unit,
) {
    sealed interface Shown {
        data class Status(val text: String) : Shown
        data class Rows(val results: List<MacService.MentionResult>, val generation: Int) : Shown
    }

    var isOpen by mutableStateOf(false)
        private set
    var isSearching by mutableStateOf(false)
        private set
    var results: List<MacService.MentionResult> by mutableStateOf(emptyList())
        private set
    var shown: Shown by mutableStateOf(Shown.Status(""))
        private set

    // What the return key may pick: the first result, only while the
    // picker is open and no lookup is pending.
    val firstResult: MacService.MentionResult?
        get() = results.firstOrNull().takeIf { isOpen && !isSearching }

    private var job: Job? = null
    private var generation = 0
    private var key: String? = null

    /**
     * Re-evaluate the trigger against the current field state and the
     * caller's focus and send predicates, (re)starting a debounced lookup
     * when the question changed. `search` is null when no handler is in
     * scope, in which case the picker closes.
     */
    fun refresh(
        search: (suspend (query: String, menu: Mention.Menu) -> List<MacService.MentionResult>)?,
        value: TextFieldValue,
        focused: Boolean,
        canSend: Boolean,
    ) {
        val trigger = if (search != null && canSend && focused && value.selection.collapsed) {
            Mention.trigger(value.text, value.selection.start)
        } else {
            null
        }
        if (search == null || trigger == null) {
            close()
            return
        }
        val newKey = "${trigger.menu.raw}|${trigger.query}"
        // The same menu and query keep the running lookup, so cursor or focus changes that leave
        // the question alone never restart the debounce.
        if (newKey == key) return
        key = newKey
        job?.cancel()
        showSearching()
        job = scope.launch {
            try {
                // A newer keystroke cancels this job during the wait, so only the last question is
                // searched.
                delay(180)
                val found = search(trigger.query, trigger.menu)
                // A stale response must never reopen a closed question
                // or replace the current one.
                if (key == newKey) show(found, trigger.menu)
            } catch (e: CancellationException) {
                // Rethrow so a cancelled lookup ends its coroutine instead of being handled as a
                // failed lookup below.
                throw e
            } catch (e: Exception) {
                // A failed lookup closes the picker only while its question is still the current
                // one.
                if (key == newKey) close()
            }
        }
    }

    private fun showSearching() {
        isSearching = true
        // Earlier rows stay visible while a new lookup runs; the status only shows when there is
        // nothing to keep.
        if (results.isEmpty()) shown = Shown.Status("Searching…")
        isOpen = true
    }

    private fun show(found: List<MacService.MentionResult>, menu: Mention.Menu) {
        isSearching = false
        results = found
        isOpen = true
        if (found.isEmpty()) {
            shown = Shown.Status(if (menu == Mention.Menu.SKILLS) "No skills match" else "No matches")
            return
        }
        // Bumped on every non-empty list, so two identical result lists still give unequal Rows
        // values.
        generation++
        shown = Shown.Rows(found, generation)
        announce(
            if (found.size == 1) "1 result"
            else "${found.size} results",
        )
    }

    /** Cancel the pending lookup and close the question. */
    fun close() {
        job?.cancel()
        job = null
        // Clearing the key lets the same question start a fresh lookup on the next refresh.
        key = null
        isSearching = false
        results = emptyList()
        isOpen = false
    }

    /**
     * The single editing-key handler: Return with a result on screen
     * picks it, everything else is settled by [MentionText.settle].
     */
    fun edit(value: TextFieldValue, next: TextFieldValue): TextFieldValue {
        val first = firstResult
        if (first != null && MentionText.isReturn(value, next)) return choose(value, first)
        return MentionText.settle(value, next)
    }

    fun choose(value: TextFieldValue, result: MacService.MentionResult): TextFieldValue {
        // The picker closes even when picking yields no edit; then the value is returned unchanged
        // and no tap fires.
        close()
        val edited = MentionText.picking(value, result.token) ?: return value
        tap()
        return edited
    }
}
