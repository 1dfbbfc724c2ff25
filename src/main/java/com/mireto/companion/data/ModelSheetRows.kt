package com.mireto.companion.data

import java.text.Normalizer
import java.util.Locale

/** Pure assembly of the model-picker sheet's two list modes (no Android/Compose types). */
object ModelSheetRows {
    /** Stable key for the Mireto Cloud source. */
    const val CLOUD = "cloud"

    /** Key for the merged rows of a global search (no source). */
    const val SEARCH = "\u0000search"

    /** Cloud first, then keys sorted by preset order. */
    fun sources(keys: List<ProviderKey>, cloud: String = "Mireto Cloud"): List<Source> = buildList {
        add(Source(CLOUD, cloud, null))
        // sortedBy is stable, so keys that share a preset keep their input order.
        for (k in keys.sortedBy { it.preset.ordinal }) add(Source(k.id, k.title, k.preset))
    }

    /**
     * One [Models] per source. A key with no fetched models falls back to a single row for its
     * custom model id ([ProviderKey.customModel]) when one is set. Cloud never falls back.
     */
    fun models(
        cloud: List<ModelInfo>,
        keys: List<ProviderKey>,
        keyModels: Map<String, List<ModelInfo>>,
        errors: Map<String, String>,
        loading: Set<String>,
    ): Map<String, Models> = buildMap {
        // Cloud is always Loaded, so an empty cloud list shows an Empty row rather than a spinner.
        put(
            CLOUD,
            Models.Loaded(cloud.distinctBy { it.id }),
        )
        for (k in keys) {
            val fetched = keyModels[k.id]
            // Both an unfetched key (null) and a fetched-empty one fall back to the custom id.
            val effective = fetched.orEmpty().ifEmpty {
                listOfNotNull(k.customModel.takeIf { it.isNotBlank() }?.let { ModelInfo(it, it) })
            }
            put(
                k.id,
                when {
                    // The fallback list is checked first, so a custom model id still shows while
                    // that key is loading or has failed.
                    effective.isNotEmpty() -> Models.Loaded(effective.distinctBy { it.id })
                    k.id in loading -> Models.Loading
                    // getValue cannot throw here because the entry was just checked to be
                    // non-null.
                    errors[k.id] != null -> Models.Failed(errors.getValue(k.id))
                    // Fetched-empty with no custom id stays empty.
                    fetched != null -> Models.Loaded(emptyList())
                    else -> Models.Loading
                },
            )
        }
    }

    /** The source the sheet opens on: the persisted choice's source when it exists, else cloud. */
    fun startingSource(current: ModelChoice, sources: List<Source>): String =
        if (sources.any { it.key == current.source }) current.source else CLOUD

    /** Splits the query on Unicode whitespace, dropping empty words. */
    fun words(query: String): List<String> = query.trim().split(Regex("[\\s\\p{Z}\\u0085]+")).filter { it.isNotEmpty() }

    /**
     * Without a query: the selected source's models as-is (a loading/failed/empty source still
     * yields its placeholder row so the sheet never blanks). With a query: every loaded source's
     * matching models tagged with their source, plus a loading placeholder while any source is
     * still unloaded, or an empty placeholder when none matched.
     */
    fun items(sources: List<Source>, selected: String?, models: Map<String, Models>, query: String): List<Item> {
        val words = words(query)
        if (words.isEmpty()) {
            // With no query and no selected source there is nothing to show, not even a
            // placeholder.
            val s = selected ?: return emptyList()
            return when (val ms = models[s]) {
                is Models.Loading, null -> listOf(Item.Loading(s))
                is Models.Failed -> listOf(Item.Failed(s))
                is Models.Loaded -> if (ms.list.isEmpty()) listOf(Item.Empty(s)) else ms.list.map { Item.Model(s, it.id) }
            }
        }
        val out = mutableListOf<Item>()
        var pending = false
        for (src in sources) {
            when (val ms = models[src.key]) {
                is Models.Loading, null -> pending = true
                is Models.Failed -> {}
                is Models.Loaded -> out += ms.list.filter { matches(it, src, words) }.map { Item.Model(src.key, it.id) }
            }
        }
        when {
            // Loading beats Empty, so a search with no matches yet still shows the spinner while
            // any source is unloaded. Failed sources add nothing and never hold the search in
            // loading.
            pending -> out += Item.Loading(SEARCH)
            out.isEmpty() -> out += Item.Empty(SEARCH)
        }
        return out
    }

    /**
     * Every word must appear (accent- and case-folded) in the model title, the model id or the
     * source title.
     */
    fun matches(model: ModelInfo, source: Source, words: List<String>): Boolean {
        if (words.isEmpty()) return true
        return words.all { w ->
            val needle = fold(w)
            listOf(model.title, model.id, source.title).any { fold(it).contains(needle) }
        }
    }

    /** Strips combining marks and lowercases, for accent- and case-insensitive matching. */
    private fun fold(s: String): String {
        // NFD splits "é" into "e" plus a combining mark, and removing \p{Mn} leaves "e", so "Café"
        // folds to "cafe".
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        // Locale.ROOT keeps case folding the same whatever the device locale is.
        return decomposed.replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT)
    }

    /** Short label for what a model accepts, from its `vision` and `pdf` flags. */
    fun capabilities(model: ModelInfo): String = when {
        model.vision && model.pdf -> "Photos and PDFs"
        model.vision -> "Photos · PDFs read on Android"
        model.pdf -> "PDFs · no photos"
        else -> "Text only · PDFs read on Android"
    }

    /** One data-only row; the sheet maps it onto composables (keeps the logic testable without Compose). */
    sealed interface Item {
        val source: String

        data class Model(override val source: String, val id: String) : Item
        data class Loading(override val source: String) : Item
        data class Empty(override val source: String) : Item
        data class Failed(override val source: String) : Item
    }

    /** One load state per picker source. */
    sealed interface Models {
        data object Loading : Models
        data class Loaded(val list: List<ModelInfo>) : Models
        data class Failed(val message: String) : Models
    }

    /** [preset] null is the cloud source. [glyph] is the preset's name, or "cloud" without one. */
    data class Source(val key: String, val title: String, val preset: Provider?) {
        val glyph: String get() = preset?.name ?: "cloud"
    }
}
