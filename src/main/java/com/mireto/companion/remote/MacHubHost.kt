/*
 * Lets a command hub read its names, service and stored messages, show, send and remove messages,
 * log events, report errors and reload messages.
 */
package com.mireto.companion.remote

/** The command hub that drives the remote message list. */
interface MacHubHost {
    val commandName: String

    val extensionName: String

    val service: MacService?

    val storedMessages: List<RemoteMessage>

    fun showHubMessage(message: RemoteMessage)

    fun sendNormal(text: String)

    fun removeHubMessage(id: String)

    fun track(event: String, properties: Map<String, Any?>)

    fun showError(text: String)

    suspend fun reloadMessages(rereading: Set<String> = emptySet())
}
