package com.mireto.companion.ui

import com.mireto.companion.remote.ChatUsage

/** Empty-state lines for the usage panels, and which panel to open first. */
object MacUsageNotes {
  const val nothingYet = "Nothing to show yet. What a chat uses is recorded with each reply, so send a message to see it here."

  /** "usage" when only usage came back, otherwise "context", which also holds the empty-state line. */
  fun firstPanel(usage: ChatUsage): String = when {
    // Context is also chosen when both are null, because that panel shows the empty-state line.
    usage.context == null && usage.usage != null -> "usage"
    else -> "context"
  }

  const val noUsage = "No token usage for this conversation yet. It is recorded with each reply."

  const val noContext = "No context breakdown for this conversation yet. It is recorded with each new reply, so send a message to see what fills the context window."
}
