/*
 * Stores model lists keyed by Mac and provider under the instance lock, with one shared instance;
 * keeping an empty list deletes the entry, so list then returns null.
 */
package com.mireto.companion.remote

/** Keeps the last non-empty model list per Mac and provider. */
class MacModelLists {
    private val lists = HashMap<String, List<ModelOption>>()

    @Synchronized
    fun list(mac: String, provider: String): List<ModelOption>? = lists[key(mac, provider)]

    fun keep(options: List<ModelOption>, mac: String, provider: String) {
        synchronized(this) {
            if (options.isEmpty()) lists.remove(key(mac, provider)) else { lists[key(mac, provider)] = options }
        }
    }

    private fun key(mac: String, provider: String) = "$mac\u0000$provider"

    companion object {
        val shared = MacModelLists()
    }
}
