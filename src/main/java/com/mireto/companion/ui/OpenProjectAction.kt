/*
 * Click action that opens the held item's remote project by its id.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel

internal class OpenProjectAction(private val app: AppModel, private val item: RemoteItem) : () -> Unit {
    /**
     * The item must be a Project; any other variant makes this cast throw.
     */
    override fun invoke() { app.openRemoteProject((item as RemoteItem.Project).id) }
}
