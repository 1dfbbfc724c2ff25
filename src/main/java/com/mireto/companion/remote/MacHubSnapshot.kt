/*
 * Holds one hub card's render state and turns one route into an ordered list of display pieces.
 * pieces looks up the route's task in state and uses rowOwners to decide whether this card owns
 * the task row. It then picks the row task: the resolved task, a provisional one, or an ended-turn
 * variant. The pieces come out in order: a which chooser or a route line, the matching pending
 * send, the task row, then a check row. The expanded, busy, sent, picked, handedOver and flashing
 * maps supply per-row flags, keyed by task id or derived row keys.
 */
package com.mireto.companion.remote

// Immutable render state for one hub card, projected into ordered pieces by [pieces].
data class MacHubSnapshot(
    val hubId: String,
    val state: HubState? = null,
    val pending: List<HubPendingSend> = emptyList(),
    val rowOwners: Map<String, String> = emptyMap(),
    val endedTurns: Map<String, HubTurnBefore> = emptyMap(),
    val expanded: Map<String, Boolean> = emptyMap(),
    val unfound: Set<String> = emptySet(),
    val busy: Map<String, String> = emptyMap(),
    val sent: Map<String, String> = emptyMap(),
    val picked: Map<String, List<String>> = emptyMap(),
    val handedOver: Map<String, Double> = emptyMap(),
    val flashing: Set<String> = emptySet(),
) {
    /**
     * Builds the ordered pieces shown for [route] on the card [cardId]: a which-chooser or route line,
     * a pending send, a task row and a check row.
     */
    fun pieces(route: HubRoute, cardId: String): List<HubPiece> {
        // Null when the route has no taskId, no state has arrived, or state holds no task with
        // that id.
        val resolvedTask = route.taskId?.let { id -> state?.tasks?.firstOrNull { it.id == id } }
        val isRow = cardId.isNotEmpty() && MacTaskHub.isRowOutcome(route)
        val rowOwner = route.taskId?.let(rowOwners::get)
        // A card owns the row when no owner is recorded for the task or the recorded owner is this
        // card; with rowOwners["t1"] = "c2", card "c1" does not own t1's row.
        val ownRow = isRow && (rowOwner == null || rowOwner == cardId)
        // An owned row is provisional only once state exists but lacks the task, so a missing
        // state is not read as a missing task.
        val provisionalRow = ownRow && resolvedTask == null && state != null
        val endedTurn = if (isRow && !ownRow) endedTurns[cardId] else null
        val rowTask = when {
            ownRow -> resolvedTask
                ?: when {
                    // A card listed in unfound gets no provisional task, so it shows no task row
                    // for an unresolved owned task.
                    !provisionalRow || cardId in unfound -> null
                    else -> MacTaskHub.provisionalTask(route)
                }
            // A card that does not own the row shows it only as a turn, and only when the task
            // resolved.
            !isRow || resolvedTask == null -> null
            endedTurn == null -> resolvedTask
            else -> MacTaskHub.endedTurnTask(resolvedTask, route, endedTurn) ?: resolvedTask
        }
        val showCheck = rowTask == null && MacTaskHub.isCheck(route)
        // A row route seen before any state arrives shows no route line.
        val freshRowGate = isRow && state == null
        val sending = pending.firstOrNull { it.key == route.requestId }
        val taskRoute = if (route.outcome == "queued" && resolvedTask != null && resolvedTask.state != "waiting") {
            // A queued route whose task is already resolved and not waiting is shown as a task route.
            route.copy(outcome = "task")
        } else route

        // Pieces are added in a fixed order: which chooser or route line, pending send, task row,
        // then check row.
        return buildList {
            if (route.outcome == "which") {
                val choices = route.options.orEmpty().map { option ->
                    HubWhich.Option(
                        option.sessionId,
                        option.title,
                        MacTaskHub.whichChoices(route, option, state),
                    )
                }
                // The last flag is true only while a matching send is pending and has not failed.
                add(HubPiece.Which(HubWhich(
                    route.requestId,
                    route.text,
                    choices,
                    sending != null && !sending.failed,
                )))
            } else if (rowTask == null && !showCheck && !freshRowGate) {
                // The route line prefers the resolved task's title, and opens
                // route.targetSessionId before the task's own sessionId.
                MacTaskHub.routeLine(taskRoute)?.let { line ->
                    add(HubPiece.Line(line.copy(
                        title = MacTaskHub.nonEmpty(resolvedTask?.title) ?: line.title,
                        openId = MacTaskHub.nonEmpty(route.targetSessionId)
                            ?: MacTaskHub.nonEmpty(resolvedTask?.sessionId),
                    )))
                }
            }

            sending?.let { add(HubPiece.Sending(it)) }

            rowTask?.let { displayed ->
                val rowKey = if (ownRow) displayed.id else "turn:$cardId"
                // With no expanded entry, a row starts open only when the task state is "needs";
                // busy, sent, picked, filesBelow and flash stay empty or false for turn rows.
                add(HubPiece.Task(HubTaskRowModel(
                    task = displayed,
                    rowKey = rowKey,
                    isTurn = !ownRow,
                    open = expanded[rowKey] ?: (displayed.state == "needs"),
                    running = state?.running ?: 0,
                    cap = state?.cap ?: 6,
                    busy = if (ownRow) busy[displayed.id] else null,
                    sent = if (ownRow) sent[displayed.id] else null,
                    allDeliverables = expanded["more:$rowKey"] ?: false,
                    wholeAnswer = expanded[MacTaskHub.wholeAnswerKey(rowKey)] ?: false,
                    picked = if (ownRow) displayed.question?.let { picked[MacTaskHub.pickKey(displayed.id, it.id)] }.orEmpty() else emptyList(),
                    filesBelow = ownRow && displayed.finishedAt != null && handedOver[displayed.id] == displayed.finishedAt,
                    flash = ownRow && displayed.id in flashing,
                )))
            }

            if (showCheck) {
                // The title falls back from the task title to route.targetTitle to "a chat";
                // expansion keys use "check:" plus the request id.
                add(HubPiece.Check(HubCheckRowModel(
                    route = route,
                    title = MacTaskHub.nonEmpty(resolvedTask?.title)
                        ?: MacTaskHub.nonEmpty(route.targetTitle)
                        ?: "a chat",
                    openId = MacTaskHub.nonEmpty(route.targetSessionId),
                    open = expanded["check:" + route.requestId] ?: false,
                    wholeAnswer = expanded[MacTaskHub.wholeAnswerKey("check:" + route.requestId)] ?: false,
                )))
            }
        }
    }

    /**
     * Only pending sends whose replaces is null.
     */
    val pendingLines: List<HubPendingSend>
        get() = pending.filter { it.replaces == null }
}
