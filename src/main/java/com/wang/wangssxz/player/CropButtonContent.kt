/*
 * Fills a row with an 18dp white aspect-ratio icon, a 6dp gap and a white text label. The label is
 * chosen from the activity's crop flag, so it switches between its two texts when crop flips.
 */
package com.wang.wangssxz.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CropButtonContent(private val activity: PlayerActivity) {
    @Composable
    fun RowScope.Content() {
        // The null content description leaves the icon out of accessibility, so screen readers
        // read only the text label beside it.
        Icon(Icons.Rounded.AspectRatio, null, Modifier.size(18.dp), tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text(if (activity.crop) "填充" else "适应", color = Color.White)
    }

}
