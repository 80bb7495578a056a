/*
 * Draws the back row at the top of an opened results folder. Tapping anywhere on it calls the run
 * state's leave. The row shows a back arrow beside the current folder name, both in the primary
 * colour.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ResultsFolderHeader(state: RunState) {
    // Clip comes before clickable, so the ripple stays inside the rounded shape. Padding comes
    // after clickable, so the padded area is still part of the tap target.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable { state.leave() }.padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回上一级", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        // Long folder names are cut to one line with an ellipsis, which keeps the header height
        // fixed.
        Text(text = state.folderName, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
