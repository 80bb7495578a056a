/*
 * Draws the body of a plugin run screen: an input row, an optional search/link toggle, a tab strip
 * when there are several plugins, and the results for the selected tab. All mutable values come in
 * as MutableState or MutableIntState objects owned by the caller, so this class only reads and
 * writes them and Compose recomposes when they change. Pressing the keyboard action hands the
 * input, tab and mode to submit(). The results area gets run, settings and item callbacks bound to
 * the RunState at the clamped tab index. Both the tab row and the state lookup use the same tab
 * value, and states must be non-empty.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.wang.wangssxz.plugin.PluginAction
import com.wang.wangssxz.plugin.PluginInfo
import com.wang.wangssxz.plugin.PluginItem
import com.wang.wangssxz.ui.UiHost

import kotlin.ranges.coerceIn

/**
 * Wraps the screen's shared state so it can be called as a composable. single gates the mode
 * toggle, resolveMode switches between search and link parsing, submitted is cleared on every mode
 * switch, and sheet is passed through to onItem unchanged.
 */
internal class PluginRunScreenContent(
    private val single: PluginInfo?,
    private val plugins: List<PluginInfo>,
    private val states: List<RunState>,
    private val ui: UiHost,
    private val resolveMode: MutableState<Boolean>,
    private val input: MutableState<String>,
    private val focus: FocusManager,
    private val submitted: MutableState<String>,
    private val tab: MutableIntState,
    private val settingsFor: MutableState<PluginInfo?>,
    private val sheet: MutableState<Pair<String, List<Pair<String, PluginAction>>>?>,
) {
    /**
     * Declared as an operator so an instance can be called directly, e.g. content(padding). The
     * padding is applied before fillMaxSize so the column stays inside the insets the caller
     * passes.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder, leading icon and keyboard action all follow resolveMode. In
                // resolve mode they are the link prompt, Link and Go; otherwise they are the
                // search prompt, Search and Search.
                SearchField(
                    query = input.value,
                    onQueryChange = { input.value = it },
                    placeholder =
                        if (resolveMode.value) {
                            "粘贴要解析的链接"
                        } else {
                            "搜索"
                        },
                    icon =
                        if (resolveMode.value) {
                            Icons.Rounded.Link
                        } else {
                            Icons.Rounded.Search
                        },
                    imeAction =
                        if (resolveMode.value) {
                            ImeAction.Go
                        } else {
                            ImeAction.Search
                        },
                    onSearch = {
                        submit(
                            ui = ui,
                            focus = focus,
                            states = states,
                            tab = tab,
                            input = input,
                            submitted = submitted,
                            resolveMode = resolveMode,
                        )
                    },
                    modifier = Modifier.weight(1f),
                )

                // The paste button appears only in resolve mode. Clipboard text is trimmed before
                // it replaces the input. When clipboardText() returns null, the input is left as
                // it was and a toast is shown instead.
                if (resolveMode.value) {
                    IconButton(
                        onClick = {
                            val clipped = ui.clipboardText()
                            if (clipped != null) {
                                input.value = clipped.trim()
                            } else {
                                ui.toast("剪贴板为空")
                            }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.ContentPaste,
                            contentDescription = null,
                        )
                    }
                }
            }

            // The toggle appears only when single is non-null and supports both search and
            // resolve. The `== true` check makes single non-null for the hasResolve read.
            if (
                single?.hasSearch == true &&
                single.hasResolve
            ) {
                Row(
                    modifier = Modifier
                        .padding(
                            horizontal = 16.dp,
                            vertical = 6.dp,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each segment pairs a label with the resolveMode value it selects. For
                    // example, tapping the second segment while in search mode sets resolveMode to
                    // true, then empties input and submitted.
                    listOf(
                        "搜索" to false,
                        "链接解析" to true,
                    ).forEach { segment ->
                        val selected = resolveMode.value == segment.second

                        Surface(
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable {
                                    // Switching mode clears the query and the last submission
                                    if (!selected) {
                                        resolveMode.value = segment.second
                                        input.value = ""
                                        submitted.value = ""
                                    }
                                },
                            shape = CircleShape,
                            color =
                                if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.surfaceContainerHigh
                                },
                            contentColor =
                                if (selected) {
                                    MaterialTheme.colorScheme.onPrimary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                        ) {
                            Text(
                                text = segment.first,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(
                                    horizontal = 12.dp,
                                    vertical = 5.dp,
                                ),
                            )
                        }
                    }
                }
            }

            // The tab row is shown only when there is more than one plugin. With 3 plugins and a
            // tab value of 5, index 2 is highlighted, because the value is clamped for display but
            // never written back. A tap stores the raw index.
            if (plugins.size > 1) {
                val selectedTab = tab.intValue
                ScrollableTabRow(
                    selectedTabIndex = selectedTab.coerceIn(
                        minimumValue = 0,
                        maximumValue = plugins.size - 1,
                    ),
                    edgePadding = 16.dp,
                    divider = {},
                    tabs = {
                        plugins.forEachIndexed { index, plugin ->
                            Tab(
                                selected =
                                    index ==
                                        selectedTab.coerceIn(
                                            0,
                                            plugins.size - 1,
                                        ),
                                onClick = { tab.intValue = index },
                                text = { Text(plugin.name) },
                            )
                        }
                    },
                )
                // The row's built-in divider is replaced by an empty lambda, and this one is drawn
                // instead, so the separator appears only together with the tab row.
                HorizontalDivider()
            }

            // The same clamp picks the state. For example, a tab value of 3 with 2 states reads
            // states[1]. With an empty states list the range 0..-1 is invalid, and coerceIn
            // throws.
            val currentState = states[
                tab.intValue.coerceIn(
                    0,
                    states.size - 1,
                )
            ]

            // resolving is read once per composition for Results. run, by contrast, reads
            // resolveMode.value when it is invoked, and it runs with the query stored in
            // currentState rather than the text currently in input.
            val resolving = resolveMode.value
            val run = {
                currentState.run(
                    ui = ui,
                    text = currentState.query,
                    resolve = resolveMode.value,
                )
            }

            // Points settingsFor at the plugin of the state being shown, so the chosen plugin
            // follows the current tab.
            val openSettings = {
                settingsFor.value = currentState.plugin
            }

            // Forwards the tapped item together with the current state, and passes sheet so that
            // onItem can write into it.
            val selectItem = { item: PluginItem ->
                onItem(
                    ui = ui,
                    sheet = sheet,
                    state = currentState,
                    item = item,
                )
            }

            // Results receives only the state of the current tab plus the three callbacks above.
            // Switching tabs recomposes it with a different RunState.
            Results(
                state = currentState,
                resolving = resolving,
                onRun = run,
                onSettings = openSettings,
                onItem = selectItem,
            )
        }
    }
}
