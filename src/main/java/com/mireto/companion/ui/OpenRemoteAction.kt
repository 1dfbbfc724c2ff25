/*
 * Holds the app model and a Mac entry, then passes the entry's JSON to openRemote when invoked.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel

internal class OpenRemoteAction(
    private val app: AppModel,
    private val entry: SidebarEntry.Mac,
) : () -> Unit {
    override fun invoke() {
        app.openRemote(entry.json)
    }
}
