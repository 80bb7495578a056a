package com.wang.wangssxz.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * None of these lambdas capture state. Some content is repeated under separate values, such as
 * cancel, select all and add link, so each copy can be changed on its own.
 */
object `ComposableSingletons$DownloadsScreenKt` {
    internal val lambda_1: @Composable () -> Unit = { Icon(Icons.Rounded.Refresh, "刷新") }

    /**
     * This has no RowScope receiver, unlike lambda_10, so it fits slots typed () -> Unit.
     * ButtonDefaults.IconSize keeps the icon at the standard button icon size.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(Icons.Rounded.Add, null, Modifier.size(ButtonDefaults.IconSize))
        Spacer(Modifier.width(8.dp))
        Text("添加链接")
    }

    internal val lambda_3: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "取消") }

    internal val lambda_4: @Composable () -> Unit = { Icon(Icons.Rounded.SelectAll, "全选") }

    internal val lambda_5: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Giving weight(1f) to both buttons splits the width equally. The split uses what is
            // left after the spacers and the menu button.
            FilledTonalButton(onClick = {  }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Rounded.Download, null, Modifier.size(ButtonDefaults.IconSize))
                Spacer(Modifier.width(8.dp))
                Text("下载", style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = {  }, modifier = Modifier.weight(1f)) {
                Icon(Icons.Rounded.ContentCopy, null, Modifier.size(ButtonDefaults.IconSize))
                Spacer(Modifier.width(8.dp))
                Text("复制链接", style = MaterialTheme.typography.labelLarge)
            }
            Spacer(Modifier.width(8.dp))

            // The menu flag is remembered at this point in the composition. It survives
            // recomposition but resets to closed when this Row leaves the composition.
            var showMenu by remember { mutableStateOf(false) }
            // The Box makes the icon button the anchor for the DropdownMenu, so the menu opens
            // next to it.
            Box {
                FilledIconButton(
                    onClick = { showMenu = true },
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                ) {
                    Icon(Icons.Rounded.MoreVert, "更多操作", tint = MaterialTheme.colorScheme.onSecondaryContainer)
                }
                // onDismissRequest clears the flag on an outside tap or back press. Without it the
                // menu would close only through an item.
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("重试") },
                        onClick = { showMenu = false },
                        leadingIcon = { Icon(Icons.Rounded.Refresh, null) }
                    )
                    // The error color on both the text and the icon marks this entry as
                    // destructive.
                    DropdownMenuItem(
                        text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                        onClick = { showMenu = false },
                        leadingIcon = { Icon(Icons.Rounded.DeleteOutline, null, tint = MaterialTheme.colorScheme.error) }
                    )
                }
            }
        }
    }

    internal val lambda_6: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "取消") }

    internal val lambda_7: @Composable () -> Unit = { Icon(Icons.Rounded.SelectAll, "全选") }

    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Download, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("下载所选")
    }

    internal val lambda_9: @Composable () -> Unit = { Icon(Icons.Rounded.PlayCircle, "在线播放", tint = MaterialTheme.colorScheme.primary) }

    /**
     * This has the same content as lambda_2 but with a RowScope receiver, for slots declared as
     * RowScope content.
     */
    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Add, null, Modifier.size(ButtonDefaults.IconSize))
        Spacer(Modifier.width(8.dp))
        Text("添加链接")
    }

    internal val lambda_11: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "取消") }

    internal val lambda_12: @Composable () -> Unit = { Icon(Icons.Rounded.SelectAll, "全选") }

    /**
     * The AnimatedVisibilityScope receiver means this can be passed only as AnimatedVisibility
     * content.
     */
    internal val lambda_13: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // fillMaxWidth(0.9f) with Arrangement.Center leaves a 5% gap on each side. For
            // example, in a 400dp row the button is 360dp wide.
            Button(onClick = {  }, modifier = Modifier.fillMaxWidth(0.9f)) {
                Icon(Icons.Rounded.Download, null, Modifier.size(ButtonDefaults.IconSize))
                Spacer(Modifier.width(8.dp))
                Text("立即下载", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
