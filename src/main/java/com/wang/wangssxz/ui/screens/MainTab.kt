/*
 * Each constant pairs a Chinese label with the outlined and rounded variants of one Material icon,
 * so selected and unselected tabs differ in icon style, not symbol.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** 主界面的三个 tab：文字标签、未选中图标与选中图标 */
internal enum class MainTab(val label: String, val icon: ImageVector, val selectedIcon: ImageVector) {
    /**
     * Declared first, so Downloads has ordinal 0 and comes first in entries.
     */
    Downloads("下载", Icons.Outlined.Download, Icons.Rounded.Download),
    Plugins("插件", Icons.Outlined.Extension, Icons.Rounded.Extension),
    Mine("我的", Icons.Outlined.Person, Icons.Rounded.Person),
}
