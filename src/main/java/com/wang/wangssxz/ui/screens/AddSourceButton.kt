/*
 * Renders a "+" button that opens the add-source prompt via askAddSource on the shared UiHost.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.wang.wangssxz.ui.UiHost

internal class AddSourceButton(
    private val ui: UiHost,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        Button(
            content = { Text("+") },
            onClick = {
                askAddSource(ui) { reload.intValue += 1 }
            }
        )
    }
}
