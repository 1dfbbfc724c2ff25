/*
 * Shows the sheet where a Mac pairing code is entered, keeping the typed code, a busy flag and the
 * failure text in remembered state. The code is parsed on the spot, before any coroutine starts,
 * and only a parsed offer is handed to model.pair in the sheet's coroutine scope. Success closes
 * the sheet by clearing model.sheet, while a bad code or a failed pairing leaves the sheet open
 * with the reason in red. The Pair button and the keyboard's Go action share one guard, so a
 * second run can't begin while one is in flight.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.protocol.PairOffer
import com.mireto.companion.protocol.PairingFailure
import com.mireto.companion.theme.LocalCrystal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The pair sheet (`"pair"`): the pairing code or link the Mac shows goes in the field, and Pair
 * runs the pairing with that Mac. A code that doesn't parse, and a pairing that fails, say why
 * under the field.
 */
@Composable
fun PairSheet(model: AppModel) {
    val crystal = LocalCrystal.current
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    // True from the moment a parsed offer is handed to the coroutine until that coroutine ends,
    // whatever the outcome.
    var pairing by remember { mutableStateOf(false) }
    // Null hides the red line under the field; any edit to the code sets it back to null.
    var failure by remember { mutableStateOf<String?>(null) }
    // However the sheet goes, the account mismatch it may show is cleared.
    DisposableEffect(model) { AccountMismatchClear(model) }

    val pair: () -> Unit = pair@{
        // Both Go on the keyboard and the button land here, so a blank code such as "   " or a
        // second tap during pairing does nothing.
        if (pairing || code.isBlank()) return@pair
        failure = null
        // A code that doesn't parse reports the exception's message and returns before pairing is
        // set, so the button stays enabled.
        val offer = try {
            PairOffer.parse(code)
        } catch (e: IllegalArgumentException) {
            failure = e.message
            return@pair
        }
        pairing = true
        scope.launch {
            try {
                model.pair(offer)
                // Reached only when pair returns normally, so the sheet closes only on success.
                model.sheet = null
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope, as when the sheet leaves, ends the
                // pairing quietly instead of showing it as a failure.
                throw e
            } catch (e: Exception) {
                // An exception without a message falls back to the connection-lost description.
                failure = e.message ?: PairingFailure.describe("connection_lost")
            } finally {
                // Runs on success, failure and cancellation alike, so the busy state is always
                // released.
                pairing = false
            }
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = 20.dp, end = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                L("Pair a Mac"),
                modifier = Modifier.weight(1f).semantics { heading() },
                color = crystal.text,
                fontSize = 17.sp,
                lineHeight = 20.33.sp,
                fontWeight = FontWeight.SemiBold,
            )
            SheetClose(onClick = { model.sheet = null })
        }
        Column(Modifier.padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                L("On your Mac, open Mireto and show the pairing code. Copy its link and paste it here."),
                color = crystal.secondary,
                fontSize = 15.sp,
                lineHeight = 20.sp,
            )
            // Shown above the field for as long as the model holds a mismatch, which the effect
            // above clears when the sheet goes.
            model.accountMismatch?.let { mismatch ->
                Text(mismatch, color = crystal.red, fontSize = 13.sp, lineHeight = 18.sp)
            }
            IosAlertField(
                value = code,
                onValueChange = {
                    code = it
                    failure = null
                },
                placeholder = L("Pairing code"),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { pair() }),
                clear = { code = "" },
            )
            failure?.let { Text(L(it), color = crystal.red, fontSize = 13.sp, lineHeight = 18.sp) }
            // The enabled condition matches the guard in pair, and busy reflects the running
            // coroutine.
            CapsuleButton(
                title = L("Pair"),
                onClick = pair,
                busy = pairing,
                enabled = code.isNotBlank() && !pairing,
            )
        }
    }
}
