/*
 * Shows the appearance settings screen: a dark-mode switch and a grid of theme colour presets,
 * with back navigation through LocalUi. Each control reads its current value from Prefs.themeMode
 * or Prefs.themeColor and writes changes back through Prefs.setThemeMode or Prefs.setThemeColor.
 * The screen keeps no state of its own. A stored colour is the position of a ThemeColor entry.
 * Entries marked dynamic are hidden below Android 12, and a note at the bottom explains why.
 */
package com.wang.wangssxz.ui.screens

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.ui.components.AppTopBar
import com.wang.wangssxz.ui.components.IconToggle
import com.wang.wangssxz.ui.components.SettingGroup
import com.wang.wangssxz.ui.LocalUi
import com.wang.wangssxz.ui.theme.ThemeColor

/** 外观：深色模式 + 主题色。 */
@Composable
fun AppearanceScreen() {
    val ui = LocalUi.current
    // VERSION_CODES.S is API 31 (Android 12). This one flag decides whether dynamic entries
    // appear, whether a stored 0 falls back to showing index 1 as selected, and whether the
    // closing note is shown.
    val dynamicSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    Scaffold(topBar = { AppTopBar("外观", onBack = { ui.back() }) }) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            SettingGroup("深色模式") {
                // The switch is on only when themeMode is exactly 2, and switching it off always
                // writes 1. A stored mode such as 0 therefore shows as off, and toggling on and
                // then off leaves 1 (for example 0 → 2 → 1), not the original value.
                IconToggle(
                    icon = Icons.Rounded.DarkMode,
                    iconTint = MaterialTheme.colorScheme.secondary,
                    label = "深色模式",
                    checked = Prefs.themeMode.intValue == 2,
                    onCheckedChange = { Prefs.setThemeMode(if (it) 2 else 1) },
                )
            }

            // 主题色预设网格
            SettingGroup(title = "主题色") {
                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The index counts every entry, including skipped ones, so each stored value
                    // stays tied to the same entry whether or not dynamic ones are hidden. For
                    // example, if entry 0 is hidden, entry 1 still writes 1.
                    ThemeColor.entries.forEachIndexed { index, tc ->
                        if (tc.dynamic && !dynamicSupported) return@forEachIndexed
                        // 不支持动态取色时，保存的 0 号选项按 1 号显示为选中
                        val selected = Prefs.themeColor.intValue == index ||
                            (Prefs.themeColor.intValue == 0 && !dynamicSupported && index == 1)
                        // Each cell is 64dp wide. A tap stores this entry's index directly, with
                        // no check against the current selection.
                        Column(
                            modifier = Modifier
                                .width(64.dp)
                                .clickable { Prefs.setThemeColor(index) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The clip comes before the background so the fill is painted as a
                            // 52dp circle. Dynamic entries get a sweep gradient whose first and
                            // last colours match, so the sweep has no visible seam. Other entries
                            // are filled with their preview colour. The selected entry gets a 3dp
                            // onSurface ring.
                            Box(
                                modifier = Modifier
                                    .size(52.dp)
                                    .clip(CircleShape)
                                    .then(
                                        if (tc.dynamic) Modifier.background(
                                            Brush.sweepGradient(
                                                listOf(
                                                    Color(0xFF4F8DF7),
                                                    Color(0xFF39B88A),
                                                    Color(0xFFF2A93B),
                                                    Color(0xFFE5587A),
                                                    Color(0xFF8A63E8),
                                                    Color(0xFF4F8DF7),
                                                ),
                                            ),
                                        ) else Modifier.background(tc.preview),
                                    )
                                    .then(
                                        if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                        else Modifier,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The check mark takes precedence, so a selected dynamic entry
                                // shows only the check and not the wallpaper icon. Unselected
                                // non-dynamic circles stay empty.
                                when {
                                    selected -> Icon(Icons.Rounded.Check, null, tint = Color.White)
                                    tc.dynamic -> Icon(Icons.Rounded.Wallpaper, null, tint = Color.White)
                                    else -> {}
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            // The label is tinted primary when selected, so the selection shows in
                            // text as well as in the ring.
                            Text(
                                tc.label,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (selected) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }

            // Shown under exactly the condition that hides dynamic entries from the grid, so users
            // learn why those options are missing.
            if (!dynamicSupported) {
                Text(
                    "“跟随壁纸”取色需要 Android 12 及以上系统。",
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
