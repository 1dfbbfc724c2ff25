package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.data.Provider
import com.mireto.companion.data.ProviderKey
import com.mireto.companion.theme.LocalCrystal

/**
 * Settings › API Keys (`"keys"`): the own provider keys, whose models the model picker offers
 * beside Mireto Cloud's, with a remove button each and a way to add one.
 */
@Composable
internal fun KeysPage(model: AppModel) {
    val crystal = LocalCrystal.current
    // The key whose removal waits for confirmation.
    var removing by remember { mutableStateOf<ProviderKey?>(null) }
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("API Keys"))
        PageIntro(L("Chat with models from your own provider account. Your keys stay on this Android."))
        if (model.keys.isNotEmpty()) {
            SettingsSection(title = null) {
                model.keys.forEachIndexed { index, key ->
                    if (index > 0) SettingsDivider(14.dp)
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 14.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(key.title, color = crystal.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                "${key.preset.title} · ${key.masked}",
                                color = crystal.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        val remove = fill(L("Remove %@"), key.title)
                        PressButton({ removing = key }, Modifier.size(44.dp).semantics { contentDescription = remove }) {
                            Icon(IosGlyphs.Trash, null, Modifier.size(20.dp), tint = crystal.red)
                        }
                    }
                }
            }
        }
        SettingsSection(title = null, top = 16.dp) {
            SettingRow(IosGlyphs.plus, L("Add API Key")) { model.push("add_key") }
        }
    }

    removing?.let { key ->
        RemoveAlert(key.title, L("Its models can't be picked on this Android anymore."), { removing = null }) { model.removeKey(key) }
    }
}

/** Asks before removing [name]: Cancel and dismissing call [close]; Remove closes, then runs [remove]. */
@Composable
internal fun RemoveAlert(name: String, message: String, close: () -> Unit, remove: () -> Unit) {
    IosAlert(
        title = fill(L("Remove %@?"), name),
        message = message,
        actions = listOf(
            IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel, onClick = close),
            IosAlertAction(L("Remove"), IosAlertAction.Style.Destructive) {
                close()
                remove()
            },
        ),
        onDismissRequest = close,
    )
}

/**
 * Adding a key (`"add_key"`): its provider, the key, an optional name, a base URL (needed for
 * Custom, else replacing the provider's) and an optional model id to offer when the provider
 * lists none.
 */
@Composable
internal fun AddKeyPage(model: AppModel) {
    var preset by remember { mutableStateOf(Provider.openai) }
    var key by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var baseURL by remember { mutableStateOf("") }
    var customModel by remember { mutableStateOf("") }
    val complete = key.isNotBlank() && (preset != Provider.custom || baseURL.isNotBlank())
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Add API Key"))
        SettingsSection(title = L("Provider")) {
            Provider.entries.forEachIndexed { index, provider ->
                if (index > 0) SettingsDivider(14.dp)
                ChoiceRow(L(provider.title), provider.base.ifEmpty { null }, provider == preset) { preset = provider }
            }
        }
        Spacer(Modifier.height(28.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            IosAlertField(
                value = key,
                onValueChange = { key = it },
                placeholder = L("API key"),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            IosAlertField(value = name, onValueChange = { name = it }, placeholder = L("Name (optional)"), singleLine = true)
            IosAlertField(
                value = baseURL,
                onValueChange = { baseURL = it },
                placeholder = if (preset == Provider.custom) L("Base URL (https://…)") else preset.base,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            IosAlertField(value = customModel, onValueChange = { customModel = it }, placeholder = L("Model ID (optional)"), singleLine = true)
        }
        SettingsNote(
            L("The picker lists the models your provider offers. A model ID is offered when it lists none."),
            Modifier.padding(start = 16.dp, top = 7.dp, end = 16.dp),
        )
        Spacer(Modifier.height(24.dp))
        CapsuleButton(
            title = L("Add Key"),
            onClick = {
                model.addKey(
                    ProviderKey(
                        preset = preset,
                        name = name.trim(),
                        baseURL = baseURL.trim(),
                        key = key.trim(),
                        customModel = customModel.trim(),
                    ),
                )
                model.pop()
            },
            enabled = complete,
        )
    }
}
