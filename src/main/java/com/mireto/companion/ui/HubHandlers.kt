/*
 * Groups the hub model with callbacks that take a chat id, a deliverable, a task, a task and
 * question pair, or an origin string, so they pass as one value.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.HubDeliverable
import com.mireto.companion.remote.HubQuestion
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.MacHubModel

class HubHandlers(
    val hub: MacHubModel,
    val openChat: (chatId: String) -> Unit,
    val deliverable: (HubDeliverable) -> Unit,
    val steps: (HubTask) -> Unit,
    val answerSheet: (HubTask, HubQuestion) -> Unit,
    val openOrigin: (String) -> Unit,
)
