/*
 * Holds the Compose-observable state of a model-picker sheet for one Mac: the current model
 * snapshot, the selected provider tab, each provider's list state, the search text and any model
 * switch in flight. Provider lists are fetched through request, which skips providers already
 * fresh or loading, marks them Loading and runs at most four loads at once, queueing the rest;
 * each finished load starts the next queued provider. Completed lists are cached in lists under
 * this mac and provider, and cached lists are restored at construction and after each snapshot
 * update. Tapping a model calls pick, feeds the result to update, then shows the reasoning options
 * or dismisses.
 */
package com.mireto.companion.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/// Owns the sheet's growable model lists and selected tab.
class MacModelSheetModel(
    initial: CurrentModel,
    private val mac: String,
    private val scope: CoroutineScope,
    private val load: suspend (String) -> List<ModelOption>,
    private val reload: (suspend () -> CurrentModel?)?,
    private val pick: suspend (ModelProvider, ModelOption) -> CurrentModel?,
    private val pickReasoning: (ReasoningOption) -> Unit,
    private val dismiss: () -> Unit,
    private val lists: MacModelLists = MacModelLists.shared,
) {
    /**
     * Replaced only by update, which ignores a snapshot equal to the current one.
     */
    var state by mutableStateOf(initial)
        private set
    var selected by mutableStateOf(MacModelRows.startingProvider(initial))
        private set
    var models by mutableStateOf(mapOf<String, MacModelRows.Models>())
        private set
    var query by mutableStateOf("")
        private set
    var switching by mutableStateOf<MacModelRows.Item?>(null)
        private set
    var showsReasoning by mutableStateOf(false)
        private set
    var scrollsToCurrent by mutableStateOf(true)
        private set

    /**
     * Set once the user picks a tab; from then on update keeps that tab as long as the new
     * snapshot still lists its provider.
     */
    private var choseProvider = false
    /**
     * Providers whose list loaded successfully in this sheet; request never loads them again,
     * while a failed provider stays out of this set so a retry can run.
     */
    private val fresh = mutableSetOf<String>()
    /**
     * Running load jobs by provider; the map's size is what is checked against
     * MAX_CONCURRENT_LOADS.
     */
    private val loads = mutableMapOf<String, Job>()
    /**
     * Providers waiting for a free load slot; index 0 starts next.
     */
    private val queued = mutableListOf<String>()

    val searching get() = query.isNotBlank()
    val items get() = MacModelRows.items(state.providers, selected, models, query)
    val hasReasoning get() = state.reasoning != null && state.model != null

    init {
        keepListsShown()
    }

    fun open() {
        // Load the selected provider's list, then refresh the current
        // model in the background when a reload is available.
        selected?.let { request(it) }
        val reloadSnapshot = reload ?: return
        scope.launch {
            reloadSnapshot()?.let(::update)
        }
    }

    fun search(text: String) {
        query = text
        if (!searching) return
        // While searching, every provider's list is requested so matches can come from all of
        // them; request drops providers that are fresh or already loading.
        state.providers.forEach { request(it.commandKey) }
    }

    fun choose(key: String) {
        if (key == selected) return
        choseProvider = true
        selected = key
        // Only scroll to the current row when returning to the stored provider.
        scrollsToCurrent = key == state.provider?.commandKey
        // first = true moves a queued provider to the head, so the tab just opened loads next.
        request(key, first = true)
    }

    fun scrolledToCurrent() {
        scrollsToCurrent = false
    }

    fun option(key: String, value: String): ModelOption? =
        (models[key] as? MacModelRows.Models.Loaded)?.list?.firstOrNull {
            it.value == value
        }

    fun isCurrent(item: MacModelRows.Item.Model): Boolean =
        state.provider?.commandKey == item.provider &&
            state.model?.value == item.value

    fun tap(item: MacModelRows.Item) {
        when (item) {
            is MacModelRows.Item.Model -> {
                // Further model taps are ignored until the pending pick returns.
                if (switching != null) return
                val provider =
                    state.providers.firstOrNull { it.commandKey == item.provider }
                        ?: return
                val option = option(item.provider, item.value) ?: return
                // A non-current row switches models; the current row opens reasoning when the
                // stored reasoning exists, otherwise it closes the sheet.
                when {
                    !isCurrent(item) -> switchModel(provider, option, item)
                    state.reasoning != null -> showReasoning()
                    else -> dismiss()
                }
            }
            is MacModelRows.Item.Failed -> request(item.provider, first = true)
            is MacModelRows.Item.Loading,
            is MacModelRows.Item.Empty -> Unit
        }
    }

    fun showModels() {
        showsReasoning = false
    }

    fun chooseReasoning(option: ReasoningOption) {
        // pickReasoning runs only for a different value, but the sheet closes either way.
        if (option.value != state.reasoning?.value) pickReasoning(option)
        dismiss()
    }

    private fun keepListsShown() {
        // Restore cached lists for providers that have no list shown yet.
        val restored = state.providers.filterNot { it.commandKey in models }.mapNotNull { provider ->
            lists.list(mac, provider.commandKey)?.let { options ->
                provider.commandKey to MacModelRows.Models.Loaded(options)
            }
        }
        if (restored.isNotEmpty()) models = models + restored
    }

    private fun request(provider: String, first: Boolean = false) {
        if (provider in fresh || provider in loads) return
        val queuedIndex = queued.indexOf(provider)
        if (queuedIndex >= 0) {
            // With four loads running and queued = [a, b], request(b, first = true) reorders it to
            // [b, a]; request(a) leaves it unchanged.
            if (first && queuedIndex > 0) {
                queued.add(0, queued.removeAt(queuedIndex))
            }
            return
        }
        // A list already Loaded stays visible during a reload instead of switching to Loading.
        if (models[provider] !is MacModelRows.Models.Loaded) {
            models = models + (provider to MacModelRows.Models.Loading)
        }
        if (loads.size < MAX_CONCURRENT_LOADS) {
            start(provider)
        } else {
            if (first) queued.add(0, provider) else queued.add(provider)
        }
    }

    private fun start(provider: String) {
        lateinit var job: Job
        // The job starts lazily and is stored in loads before job.start, so finished, which
        // removes the entry, cannot run before the entry exists.
        job = scope.launch(start = CoroutineStart.LAZY) {
            val value = try {
                load(provider)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not shown as a Failed list.
                throw e
            } catch (e: Exception) {
                // The slot is freed and the next queued provider started before the failure is
                // recorded.
                finished(provider)
                // Never replace visible models because a retry failed.
                if (models[provider] !is MacModelRows.Models.Loaded) {
                    models = models + (provider to
                        MacModelRows.Models.Failed(RemoteSession.describe(e)))
                }
                return@launch
            }
            finished(provider)
            fresh.add(provider)
            // Cache the completed list under this Mac and provider.
            lists.keep(value, mac, provider)
            val loaded = MacModelRows.Models.Loaded(value)
            // models is reassigned only when the entry differs from the new Loaded value.
            if (models[provider] != loaded) models = models + (provider to loaded)
        }
        loads[provider] = job
        job.start()
    }

    private fun finished(provider: String) {
        loads.remove(provider)
        if (queued.isEmpty()) return
        // Each finished load starts at most one queued provider, which keeps the running count
        // within the limit.
        start(queued.removeAt(0))
    }

    private fun update(value: CurrentModel) {
        if (value == state) return
        val old = state
        state = value
        // Unless the user picked a tab that the new snapshot still lists, the tab follows the
        // snapshot's starting provider.
        if (!choseProvider || value.providers.none { it.commandKey == selected }) {
            selected = MacModelRows.startingProvider(value)
        }
        // Scroll to the current row again when the stored provider or
        // model changes.
        when {
            old.provider?.commandKey != value.provider?.commandKey ->
                scrollsToCurrent = true
            old.model?.value != value.model?.value -> scrollsToCurrent = true
        }
        keepListsShown()
        // The reasoning view is left when the new snapshot has no reasoning or no model.
        if (showsReasoning && !hasReasoning) showModels()
        // Outside a search only the selected tab needs its list; during a search every provider
        // does.
        if (!searching) {
            selected?.let { request(it) }
        } else {
            value.providers.forEach { request(it.commandKey) }
        }
    }

    private fun switchModel(
        provider: ModelProvider,
        option: ModelOption,
        row: MacModelRows.Item,
    ) {
        // Storing the row marks it as switching and blocks other model taps until pick returns.
        switching = row
        scope.launch {
            val updated = pick(provider, option)
            switching = null
            // A null result from pick closes the sheet and leaves state unchanged.
            if (updated == null) {
                dismiss()
                return@launch
            }
            update(updated)
            if (state.reasoning != null) {
                showReasoning()
            } else {
                dismiss()
            }
        }
    }

    private fun showReasoning() {
        // hasReasoning also needs a current model; without reasoning or a model the sheet closes
        // instead.
        if (!hasReasoning) {
            dismiss()
            return
        }
        showsReasoning = true
    }

    private companion object {
        // Most provider lists loaded at the same time; the rest wait in the queue.
        const val MAX_CONCURRENT_LOADS = 4
    }
}
