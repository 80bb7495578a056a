/*
 * Renders one row of the file list as a composable object: a kind badge, the name and size,
 * optional tags, and a trailing checkbox or play button. Taps and long presses go to
 * FilesItemClick and FilesItemLongClick, which receive the shared selecting, selected and sheetFor
 * states. The row itself only reads selecting and added, so it recomposes when they change. The
 * added set marks rows whose index it holds, and selecting chooses between the checkbox and the
 * video action.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.wang.wangssxz.core.FileKind
import com.wang.wangssxz.core.Format
import com.wang.wangssxz.ui.FilesArgs
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.ui.components.KindBadge

internal class FilesItemContent(
    private val item: BtItem,
    private val checked: Boolean,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Int>>,
    private val sheetFor: MutableState<BtItem?>,
    private val ui: UiHost,
    private val added: MutableState<Set<Int>>,
    private val args: FilesArgs,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .combinedClickable(
                    onLongClick = remember(item) {
                        FilesItemLongClick(item, selecting, selected)
                    },
                    onClick = remember(checked, item) {
                        FilesItemClick(checked, item, selecting, selected, sheetFor)
                    },
                )
                .padding(12.dp)
        ) {
            KindBadge(kind = item.kind)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all width left after the badge and spacer, which
            // keeps the checkbox or play button at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(item.name, fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(Format.size(item.size), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    // Only the Video and Image kinds get a tag; any other kind yields null and no
                    // tag text is drawn.
                    val tag = when (item.kind) {
                        FileKind.Video -> "可在线播放"
                        FileKind.Image -> "可预览图片"
                        else -> null
                    }
                    if (tag != null) {
                        Text("  ·  $tag", color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    // Shows a small check mark when the added set contains this item's index.
                    if (item.index in added.value) {
                        Spacer(Modifier.width(8.dp))
                        Icon(Icons.Rounded.CheckCircle, "已添加", Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.tertiary)
                    }
                }
            }
            // While selecting, the checkbox takes the trailing slot for every kind, so videos lose
            // their play button.
            if (selecting.value) {
                // The null change handler makes the checkbox display-only; changing selection goes
                // through the row's click handler.
                Checkbox(checked, null)
            } else if (item.kind == FileKind.Video) {
                // Remembered per ui and item, so the play action object is not rebuilt on each
                // recomposition.
                val act = remember(ui, item) {
                    FilesVideoAction(ui, args, item)
                }
                IconButton(act) { Icon(Icons.Rounded.PlayArrow, null) }
            }
        }
    }
}
