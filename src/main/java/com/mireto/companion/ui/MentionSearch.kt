/*
 * Adapts session.mentions to a suspend function type that takes a query and a menu and returns
 * mention results.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.MacService
import com.mireto.companion.remote.Mention
import com.mireto.companion.remote.RemoteSession

internal class MentionSearch(private val session: RemoteSession) : suspend (String, Mention.Menu) -> List<MacService.MentionResult> {
    override suspend fun invoke(query: String, menu: Mention.Menu) = session.mentions(query, menu)
}
