/*
 * Holds the icon content for the player overlay's IconButtons; each value is a composable lambda
 * passed straight in as a button's content.
 */
package com.wang.wangssxz.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 播放器控制条里图标按钮的内容：返回、投屏、画中画、旋转。 */
internal object PlayerIcons {
    /**
     * Every icon is tinted white to stand out on the overlay's dark gradient, and each carries a
     * content description.
     */
    val back: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回", tint = Color.White) }
    val cast: @Composable () -> Unit = { Icon(Icons.Rounded.Cast, "投屏", tint = Color.White) }
    val pictureInPicture: @Composable () -> Unit = { Icon(Icons.Rounded.PictureInPicture, "画中画", tint = Color.White) }
    val rotate: @Composable () -> Unit = { Icon(Icons.Rounded.ScreenRotation, "旋转屏幕", tint = Color.White) }
}
