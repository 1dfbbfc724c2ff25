package com.mireto.companion.voice.live

/** Who a transcript line belongs to. */
enum class LiveRole(val raw: String) { user("user"), assistant("assistant") }
