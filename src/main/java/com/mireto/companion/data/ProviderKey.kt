package com.mireto.companion.data

/**
 * A configured provider. `preset` determines protocol (`format`);
 * [customModel] stores a typed model id. A non-blank [baseURL] overrides the
 * preset's base URL.
 */
data class ProviderKey(
    val id: String = newId(),
    val preset: Provider,
    val name: String = "",
    val baseURL: String = "",
    val key: String,
    val customModel: String = "",
) {
    val title: String get() = if (name.isBlank()) preset.title else name
    val base: String get() = (baseURL.ifBlank { preset.base }).trim().trimEnd('/')
    /**
     * Keys of eight characters or fewer show only dots.
     */
    val masked: String get() = if (key.length > 8) key.take(3) + "…" + key.takeLast(4) else "••••"
}
