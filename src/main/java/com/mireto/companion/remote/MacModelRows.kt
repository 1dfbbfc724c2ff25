package com.mireto.companion.remote

import com.mireto.companion.data.ModelSheetRows
import com.mireto.companion.data.PhoneTurn

/**
 * How the model sheet presents the models the Mac has.
 */
object MacModelRows {

    /** A provider's model list, as far as the Mac has answered. */
    sealed interface Models {
        data object Loading : Models
        data class Loaded(val list: List<ModelOption>) : Models

        /** The Mac has said why it will not give us a list. */
        data class Failed(val message: String) : Models
    }

    sealed interface Item {
        val provider: String

        /** A model, by its value. */
        data class Model(override val provider: String, val value: String) : Item

        /** We wait on this provider. */
        data class Loading(override val provider: String) : Item

        data class Empty(override val provider: String) : Item

        data class Failed(override val provider: String) : Item
    }

    /** How many model lists are asked of the Mac at one time. */
    const val PARALLEL_LOADS = 4

    /** The provider key of the rows a search shows. It is no provider's own command. */
    const val SEARCH = "\u0000search"

    /** The words of a query, each needing to be found in a row. */
    fun words(query: String): List<String> = ModelSheetRows.words(query)

    /**
     * Where the sheet should open: the provider in use, while the list it holds still includes
     * it, or the first the Mac offers. Null while the Mac has offered nothing.
     */
    fun startingProvider(state: CurrentModel): String? {
        // The provider in use is kept only while the Mac still lists it. Otherwise the sheet falls
        // back to the first provider.
        val current = state.provider?.commandKey?.takeIf { key ->
            state.providers.any { it.commandKey == key }
        }
        return current ?: state.providers.firstOrNull()?.commandKey
    }

    /**
     * What to show. Browsing waits on the one provider it is for; searching shows what matches
     * so far, with a single loading row while any provider's list is still out.
     */
    fun items(
        providers: List<ModelProvider>,
        selected: String?,
        models: Map<String, Models>,
        query: String,
    ): List<Item> {
        val words = words(query)
        // A query with no words means browsing, which shows only the selected provider.
        if (words.isEmpty()) {
            // No provider is selected only while the Mac has offered none, so there is nothing to
            // show.
            if (selected == null) return emptyList()
            return when (val answer = models[selected]) {
                // A provider never asked and one still loading look the same to the user.
                null, Models.Loading -> listOf(Item.Loading(selected))
                is Models.Failed -> listOf(Item.Failed(selected))
                is Models.Loaded -> if (answer.list.isEmpty()) {
                    // A list that loaded empty still gets one row, so the sheet never goes blank.
                    listOf(Item.Empty(selected))
                } else {
                    // Models keep the order the Mac sent them in.
                    answer.list.map { Item.Model(selected, it.value) }
                }
            }
        }

        // Matches come in provider order, with the loading or empty row always last.
        val matched = buildList {
            var waiting = false
            for (provider in providers) {
                when (val answer = models[provider.commandKey]) {
                    // A provider missing from the map has not been asked yet, so it counts as
                    // waiting just like one still loading. Failed providers drop out of a search
                    // without a row.
                    null, Models.Loading -> waiting = true
                    is Models.Failed -> {}
                    is Models.Loaded -> answer.list
                        .filter { option -> matches(option, provider, words) }
                        .forEach { add(Item.Model(provider.commandKey, it.value)) }
                }
            }
            // The sheet has to say something while it waits or when nothing matched.
            if (waiting) add(Item.Loading(SEARCH))
            else if (isEmpty()) add(Item.Empty(SEARCH))
        }
        return matched
    }

    /**
     * Every word to be found in the model's value, its shown name, or the provider's name.
     */
    fun matches(option: ModelOption, provider: ModelProvider, words: List<String>): Boolean =
        words.all { word ->
            listOf(option.title, option.value, provider.title).any { field ->
                PhoneTurn.fold(field).contains(PhoneTurn.fold(word))
            }
        }

    /** The model's capabilities, joined, or null when it has none. */
    fun capabilities(option: ModelOption): String? = listOfNotNull(
        "Vision".takeIf { option.vision },
        "Tools".takeIf { option.tools },
    )
        .joinToString(" \u00b7 ")
        .ifEmpty { null }

    /** The reasoning setting as a note, or null without one. */
    fun reasoningNote(reasoning: Reasoning?): String? =
        reasoning?.let { "Reasoning: ${valueTitle(it)}" }

    /**
     * What the control calls the value it has: the option's label, "Disabled" for an off
     * value without one, otherwise the raw value.
     */
    fun valueTitle(reasoning: Reasoning): String {
        // No reasoning value at all reads as "Default". A matching option's label wins even for an
        // off value, so "Disabled" only covers off values that no option names.
        val value = reasoning.value ?: return "Default"
        reasoning.options.firstOrNull { it.value == value }?.let { return it.shownTitle }
        return if (Reasoning.isOff(value)) "Disabled" else value
    }

    /** The label, paired with whether that is the one in use. */
    fun rows(reasoning: Reasoning): List<Pair<ReasoningOption, Boolean>> = reasoning.options.map {
        it to (it.value == reasoning.value)
    }

    /**
     * Where a row's subtitle is kept. The provider, the capabilities the Mac
     * reported, and, for the model in use alone, its reasoning note.
     */
    fun detail(
        option: ModelOption,
        provider: ModelProvider?,
        isCurrent: Boolean,
        reasoning: Reasoning?,
    ): String = listOfNotNull(
        provider?.title,
        capabilities(option),
        reasoningNote(reasoning).takeIf { isCurrent },
    ).joinToString(" \u00b7 ")
}
