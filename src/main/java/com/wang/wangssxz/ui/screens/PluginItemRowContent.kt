/*
 * Turns one PluginItem into a tappable row and hands that same item back through the caller's
 * callback; it holds no state of its own.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.wang.wangssxz.plugin.PluginItem

// Clickable row shown inside each result card: folder icon or cover, then title and optional subtitle.
@Composable
internal fun PluginItemRowContent(
    onClick: (PluginItem) -> Unit,
    item: PluginItem,
) {
    // Because clickable comes before padding, the 12dp padding is also part of the tap target, and
    // each tap passes back the item that was drawn.
    Row(
        modifier = Modifier
            .clickable { onClick(item) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A folder item always shows the icon, even if it has a cover. An item that is neither a
        // folder nor has a cover gets no leading element and no spacer, so its text starts at the
        // padding edge.
        if (item.folder) {
            Icon(
                Icons.Rounded.Folder,
                null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
        } else if (item.cover.isNotEmpty()) {
            // Coil loads the cover URL asynchronously. The background colour fills the rounded
            // 56dp square until an image is drawn, and Crop fills the square by trimming whatever
            // overflows it.
            AsyncImage(
                model = item.cover,
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the text all the width left after the leading element, so long text
        // wraps and ellipsizes instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title,
                fontWeight = FontWeight.Medium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // When the subtitle is empty, nothing is drawn and the row shows the title alone.
            if (item.subtitle.isNotEmpty()) {
                Text(
                    item.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
