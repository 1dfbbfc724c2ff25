package com.mireto.companion.data

/**
 * The "Unlock to answer" setting: while it is on, accepting an agent's question or approval
 * first asks the phone's owner to confirm with the device lock. Declining never needs it.
 */
class UnlockToAnswer(
    private val enabled: () -> Boolean,
    private val confirm: suspend (String) -> Boolean,
    private val track: (String, Map<String, Any>) -> Unit,
) {
    suspend fun allows(accept: Boolean): Boolean {
        if (!accept || !enabled()) return true
        val confirmed = confirm("Unlock to answer")
        track("unlock_to_answer", mapOf("confirmed" to confirmed))
        return confirmed
    }
}
