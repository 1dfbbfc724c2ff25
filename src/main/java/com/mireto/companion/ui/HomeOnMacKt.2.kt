/*
 * Builds the home screen's agent menu rows from the app model. An optional model section comes
 * first: it shows the selected agent model as a tappable row, or a disabled loading row while that
 * model is still null. The agent list follows, with one checkable row per agent, or a single
 * disabled status row when there are no agents. Picking an agent calls onChoice before
 * model.chooseAgent.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.mireto.companion.AppModel
import com.mireto.companion.remote.CurrentModel
import com.mireto.companion.remote.HomeMac

@Composable
internal fun ColumnScope.homeAgentMenuContent(
    showModelSection: Boolean,
    selectedAgentModel: CurrentModel?,
    onChoice: () -> Unit,
    focusManager: FocusManager,
    model: AppModel,
    selectedModel: MutableState<CurrentModel?>,
) {
    if (showModelSection) {
        IosMenuHeader(L("Model"))
        if (selectedAgentModel != null) {
            // Requires selectedAgentModel.model to be non-null; the !! throws if it is null.
            val title = selectedAgentModel.model!!.title
            // The click lambda is kept across recompositions and rebuilt only when onChoice,
            // focusManager or selectedAgentModel change.
            val onClick = remember(onChoice, focusManager, selectedAgentModel) {
                {
                    // onChoice runs first, then focus is cleared, and only then is the selected
                    // model written to the shared state.
                    onChoice()
                    focusManager.clearFocus()
                    selectedModel.value = selectedAgentModel
                }
            }
            IosMenuItem(
                title = title,
                onClick = onClick,
                icon = Icons.Outlined.Memory,
                subtitle = HomeMac.modelDetail(selectedAgentModel),
            )
        } else {
            IosMenuItem(
                title = L("Loading model…"),
                onClick = remember { {} },
                icon = Icons.Outlined.Memory,
                enabled = false,
            )
        }
        IosMenuSeparator()
        IosMenuHeader(L("Agent"))
    }
    val agents = model.agents
    if (agents.isEmpty()) {
        // The first matching case wins, so loading beats offline. If loadingAgents and macOnline
        // are both false, the row reads "%@ is offline" with macName filled in.
        val title = when {
            model.loadingAgents -> L("Loading agents…")
            model.macOnline -> L("No agents found")
            else -> fill(L("%@ is offline"), model.macName)
        }
        IosMenuItem(title = title, onClick = remember { {} }, enabled = false)
    } else {
        // Read once per composition; a row is checked when its agent's key equals the chosen
        // agent's key.
        val chosenKey = model.chosenAgent?.key
        agents.forEach { agent ->
            IosMenuItem(
                title = agent.title,
                onClick = remember(onChoice, model, agent) {
                    {
                        onChoice()
                        model.chooseAgent(agent)
                    }
                },
                subtitle = agent.description.ifEmpty { null },
                reservesCheck = true,
                checked = agent.key == chosenKey,
            )
        }
    }
}

/**
 * The rows under the agent list of the home agent menu: the Mac's provider and agent settings,
 * a reset that starts a new chat, and sign-out.
 */
@Composable
internal fun ColumnScope.AgentMenuContent(
    onProviderSettings: () -> Unit,
    onAgentSettings: () -> Unit,
    onReset: () -> Unit,
    onSignOut: () -> Unit,
) {
    IosMenuSeparator()
    IosMenuItem(L("Provider Settings"), onProviderSettings)
    IosMenuItem(L("Agent Settings"), onAgentSettings)
    IosMenuSeparator()
    IosMenuItem(L("New Chat"), onReset)
    // Sign Out is the only row here marked destructive.
    IosMenuItem(L("Sign Out"), onSignOut, destructive = true)
}
