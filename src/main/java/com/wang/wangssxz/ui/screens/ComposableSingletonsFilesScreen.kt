package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda here captures no state, so one instance lives in the object and is reused on every
 * recomposition.
 */
object `ComposableSingletons$FilesScreenKt` {
    internal val lambda_1: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "\u53d6\u6d88") }
    internal val lambda_2: @Composable () -> Unit = { Icon(Icons.Rounded.SelectAll, "\u5168\u9009") }
    /**
     * The icon's description is null because the label next to it already names the action, so
     * screen readers do not read it twice.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Download, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("\u4e0b\u8f7d\u6240\u9009")
    }
    internal val lambda_4: @Composable () -> Unit = { Icon(Icons.Rounded.PlayCircle, "\u5728\u7ebf\u64ad\u653e", tint = MaterialTheme.colorScheme.primary) }
}
