/*
 * Hosts the main screen: a bottom navigation bar switching among the downloads, plugins and mine
 * pages, with a badge counting running download tasks. The selected tab and the set of visited
 * tabs are saved with the screen. A tab is composed only once visited and then kept composed, but
 * only the current one is placed. A rising HomeState counter forces the Downloads tab. The back
 * button returns to Downloads first, then needs a second press within two seconds to finish the
 * activity.
 */
package com.wang.wangssxz.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.ui.LocalUi

@Composable
fun MainScreen(storageGranted: Boolean) {
    val ui = LocalUi.current
    // Prefs 变化时重组
    Prefs.version.intValue
    val tabs = MainTab.entries
    var current by rememberSaveable { mutableStateOf(MainTab.Downloads) }
    if (!tabs.contains(current)) current = MainTab.Downloads
    // Holds tab names rather than enum values; Downloads starts as visited because it is the
    // default tab.
    var visited by rememberSaveable { mutableStateOf(setOf(MainTab.Downloads.name)) }
    // Plain remember, so the two-second window resets on recreation; starting at 0 makes the first
    // press always show the toast.
    val lastBack = remember { mutableLongStateOf(0L) }

    // showDownloads 计数变化（且 > 0）→ 切到 Downloads tab
    val showDownloadsTick = HomeState.showDownloads
    // The last tick acted on is saved with the screen, so coming back to it from another page
    // does not switch tabs again; a tick already set at first composition still switches.
    var handledTick by rememberSaveable { mutableIntStateOf(0) }
    LaunchedEffect(showDownloadsTick) {
        if (showDownloadsTick > handledTick) current = MainTab.Downloads
        handledTick = showDownloadsTick
    }

    val downloadTasks by DownloadEngine.tasks.collectAsState()
    // Recounted on every new task list; the badge disappears when it reaches zero.
    val downloadingCount = downloadTasks.count { it.running }

    // 系统返回：非 Downloads 先回 Downloads；在 Downloads 时 2 秒内再按一次退出
    BackHandler {
        if (current != MainTab.Downloads) {
            current = MainTab.Downloads
        } else {
            val now = System.currentTimeMillis()
            // Example: a press at 10000 shows the toast, a press at 11500 (gap 1500) exits, but a
            // press at 12500 instead shows the toast again and restarts the window.
            if (now - lastBack.longValue > 2000) {
                ui.toast("再按一次返回退出程序")
                lastBack.longValue = now
            } else {
                // If no activity is available, the press does nothing and no toast is shown.
                ui.activity?.finish()
            }
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == current,
                        onClick = {
                            current = tab
                            visited = visited + tab.name
                        },
                        icon = {
                            BadgedBox(badge = {
                                if (tab == MainTab.Downloads && downloadingCount > 0) {
                                    Badge { Text(downloadingCount.toString()) }
                                }
                            }) { Icon(if (tab == current) tab.selectedIcon else tab.icon, null) }
                        },
                        label = { Text(tab.label) }
                    )
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            // 惰性保活：页签首次访问（或为当前页）才组合，之后保留不销毁；
            // 仅当前页被放置并绘制，其余页不放置。
            tabs.forEach { tab ->
                if (tab.name !in visited && tab != current) return@forEach
                val selected = tab == current
                // Every composed tab is still measured at full size, which keeps its state alive;
                // skipping place() means hidden tabs neither draw nor show on screen.
                Box(Modifier.fillMaxSize().layout { m, c ->
                    val p = m.measure(c)
                    layout(p.width, p.height) { if (selected) p.place(0, 0) } // 隐藏页不放置：不绘制
                }) {
                    // Exhaustive over MainTab, so adding an entry needs a matching branch here.
                    when (tab) {
                        MainTab.Downloads -> DownloadsScreen(storageGranted)
                        MainTab.Plugins -> PluginsScreen()
                        MainTab.Mine -> MineScreen()
                    }
                }
            }
        }
    }
}
