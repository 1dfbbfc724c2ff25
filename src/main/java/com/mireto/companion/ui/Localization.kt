package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import com.mireto.companion.data.UiStrings
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Render in English regardless of the device locale.
 */
val LocalFixtureEnglish = staticCompositionLocalOf { false }

/**
 * User-selected interface language, with `"system"` meaning "follow the Android
 * locale".
 */
val LocalInterfaceLanguage = staticCompositionLocalOf { "system" }

/** Loaded catalogues, by language id. */
private val catalogues = ConcurrentHashMap<String, Map<String, String>>()

/** Look up an English extracted-string key in the active catalogue. */
@Composable
fun L(value: String): String = rememberLookup()(value)

/**
 * Resolve the active catalogue for the user-selected language. Exposed (not
 * just `L`) so callers formatting a pattern can fetch it in Composable scope
 * and apply `%@` substitution later from a click handler.
 */
@Composable
fun rememberLookup(): (String) -> String {
    // Context and configuration are read here because the lookup lambda below runs outside
    // Composable scope.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val selected = LocalInterfaceLanguage.current
    // Explicit Companion language wins over the system locale.
    val language =
        if (selected != "system") selected
        else UiStrings.catalogue(
            if (LocalFixtureEnglish.current) Locale.ENGLISH
            else configuration.locales[0])
    // Keyed on language only, so a locale change that maps to the same catalogue reuses the
    // existing lookup.
    return remember(language) {
        val catalogue = catalogues[language] ?: run {
            // The base file is required: a missing asset throws here, unlike the overlay below.
            val base = context.assets
                .open("localizations/$language.lproj/Interface.strings")
                .bufferedReader()
                .use { UiStrings.parse(it.readText()) }
            // The overlay is optional; any failure opening or parsing it yields an empty map.
            val overlay = runCatching {
                context.assets.open(UiStrings.overlayPath(language))
                    .bufferedReader()
                    .use { UiStrings.parse(it.readText()) }
            }.getOrElse { emptyMap() }
            val merged = UiStrings.merge(base, overlay)
            // If another thread stored this language first, its map is used, so every caller
            // shares one instance per language.
            catalogues.putIfAbsent(language, merged) ?: merged
        }
        fun(value: String) = UiStrings.text(value, catalogue)
    }
}

/** The [Locale] formatters should use: English under the fixture, else the device. */
@Composable
fun rememberFormatLocale(): Locale =
    if (LocalFixtureEnglish.current) Locale.ENGLISH else LocalConfiguration.current.locales[0]

/** Substitute `%@` occurrences in order; extra placeholders are left as they are. */
fun String.fill(vararg values: String): String {
    var index = 0
    // Placeholders are consumed left to right, e.g. "%@ of %@".fill("3") gives "3 of %@".
    return Regex("%@").replace(this) { values.getOrNull(index++) ?: it.value }
}

/** [pattern] with its `%@` placeholders filled in order, as [String.fill] does. */
@JvmName("fillPattern")
fun fill(pattern: String, vararg values: String): String = pattern.fill(*values)
