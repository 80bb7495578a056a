/*
 * Shows the host's pending dialog and its loading indicator as Material alert dialogs. The dialog
 * is drawn from `ui.dialog` and the indicator from `ui.loading`, and both can be on screen at the
 * same time. Each button first clears the host field that caused its dialog and then runs the
 * spec's callbacks. Text input and the chosen item live in local state until confirm passes them
 * on.
 */
package com.wang.wangssxz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * Has no default, so reading it outside a provider throws with this message instead of giving a
 * fallback host.
 */
val LocalUi = staticCompositionLocalOf<UiHost> { error("UiHost not provided") }

/**
 * Reads the host's fields during composition, so assigning `ui.dialog` or `ui.loading` elsewhere
 * adds, replaces or removes the dialogs drawn here.
 */
@Composable
fun UiHostDialogs(ui: UiHost) {
    val spec = ui.dialog
    if (spec != null) {
        // Keyed on the spec, so a new spec starts again from its own prefill, or from an empty
        // field, rather than keeping earlier typing.
        val input = remember(spec) { mutableStateOf(spec.input?.prefill ?: "") }
        // Starts at `spec.selected` and is reset the same way whenever the spec object changes.
        val selectedIndex = remember(spec) { mutableIntStateOf(spec.selected) }
        // Only clears the dialog if it has not been replaced by another one meanwhile.
        val dismiss = remember(ui, spec) { { if (ui.dialog === spec) ui.dialog = null } }
        // Back presses and outside taps reach this only when `cancelable` is set, because the
        // properties below use the same flag.
        AlertDialog(
            onDismissRequest = { if (spec.cancelable) dismiss() },
            title = spec.title?.let { t -> { Text(t) } },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    spec.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    spec.input?.let { field ->
                        if (spec.message != null) Spacer(Modifier.height(12.dp))
                        // When `allowEmpty` is false, confirm stays disabled while this text is
                        // blank. For example, three spaces disable it. When there is no input
                        // field, confirm is always enabled.
                        OutlinedTextField(
                            value = input.value,
                            onValueChange = { input.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text(field.hint) },
                            keyboardOptions = KeyboardOptions(keyboardType = field.keyboard),
                            singleLine = true,
                        )
                    }
                    // Items are drawn after any message and input field. The 8dp gap depends only
                    // on the message, not on the input field.
                    spec.items?.let { items ->
                        if (spec.message != null) Spacer(Modifier.height(8.dp))
                        items.forEachIndexed { index, label ->
                            val select = remember(selectedIndex, index) { { selectedIndex.intValue = index } }
                            Row(
                                modifier = Modifier.fillMaxWidth().clickable(onClick = select).padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = selectedIndex.intValue == index, onClick = select)
                                Text(label)
                            }
                        }
                    }
                }
            },
            confirmButton = {
                val confirmEnabled = spec.input?.allowEmpty != false || input.value.isNotBlank()
                val onConfirm = remember(dismiss, spec, input, selectedIndex) {
                    {
                        // Clears the dialog before the callbacks run. A callback that sets a new
                        // `ui.dialog` therefore keeps it, because the identity check fails for the
                        // replaced spec. The text is trimmed, for example " ab " becomes "ab". The
                        // callbacks then run in this order: input, item, positive.
                        dismiss()
                        if (spec.input != null) spec.onInput(input.value.trim())
                        if (spec.items != null) spec.onItem(selectedIndex.intValue)
                        spec.onPositive()
                    }
                }
                TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                    Text(spec.positive)
                }
            },
            dismissButton = if (spec.negative != null || spec.neutral != null) {
                {
                    // The neutral button is placed left of the negative one. The row exists only
                    // when at least one of the two labels is set.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        spec.neutral?.let {
                            val onNeutral = remember(dismiss, spec) { { dismiss(); spec.onNeutral() } }
                            TextButton(onClick = onNeutral) { Text(it) }
                        }
                        spec.negative?.let {
                            val onNegative = remember(dismiss, spec) { { dismiss(); spec.onNegative() } }
                            TextButton(onClick = onNegative) { Text(it) }
                        }
                    }
                }
            } else null,
            properties = DialogProperties(
                dismissOnBackPress = spec.cancelable,
                dismissOnClickOutside = spec.cancelable,
            ),
        )
    }
    // A separate dialog with no back or outside dismissal. Only its own cancel button can close
    // it, and that button appears only when `onCancel` is set.
    ui.loading?.let { spec ->
        AlertDialog(
            onDismissRequest = { },
            title = { Text(spec.title, style = MaterialTheme.typography.titleMedium) },
            text = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
                    Spacer(Modifier.width(16.dp))
                    Text(spec.message, style = MaterialTheme.typography.bodyMedium)
                }
            },
            confirmButton = {
                spec.onCancel?.let { cancel ->
                    val onCancel = remember(ui, cancel) {
                        {
                            // Clears the indicator before calling `cancel` and, unlike `dismiss`,
                            // does not check that it is still the same spec. A loading spec set by
                            // `cancel` itself survives, because the clearing happens first.
                            ui.loading = null
                            cancel()
                        }
                    }
                    // The label comes from `UiDialogDefaults`, not from the loading spec.
                    TextButton(onClick = onCancel) { Text(UiDialogDefaults.Cancel) }
                }
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        )
    }
}
