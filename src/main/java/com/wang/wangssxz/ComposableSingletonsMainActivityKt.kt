package com.wang.wangssxz

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.wang.wangssxz.ui.screens.AppearanceScreen
import com.wang.wangssxz.ui.screens.AudioScreen
import com.wang.wangssxz.ui.screens.CreateScreen
import com.wang.wangssxz.ui.screens.FavoritesScreen
import com.wang.wangssxz.ui.screens.FilesScreen
import com.wang.wangssxz.ui.screens.HistoryScreen
import com.wang.wangssxz.ui.screens.ImageScreen
import com.wang.wangssxz.ui.screens.PluginLoginScreen
import com.wang.wangssxz.ui.screens.PluginRunScreen
import com.wang.wangssxz.ui.screens.PluginStoreScreen
import com.wang.wangssxz.ui.screens.SnifferScreen

/**
 * === Composable Singletons ===
 *
 * MainActivity 导航目的地所用的各页面 composable lambda，只创建一次并复用。
 */
object `ComposableSingletons$MainActivityKt` {

    /**
     * Each val keeps one lambda instance for the whole process, so a destination gets the same
     * reference on every recomposition. The type matches the content parameter of Navigation
     * Compose's composable() builder. The NavBackStackEntry argument is ignored, so no screen here
     * reads route arguments.
     */
    internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        CreateScreen()
    }

    internal val lambda_2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FilesScreen()
    }

    internal val lambda_3: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ImageScreen()
    }

    internal val lambda_4: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        HistoryScreen()
    }

    internal val lambda_5: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        FavoritesScreen()
    }

    internal val lambda_6: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AppearanceScreen()
    }

    /**
     * The plugin screens take no parameters, so which plugin is run or logged into never comes
     * from the entry.
     */
    internal val lambda_7: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PluginRunScreen()
    }

    internal val lambda_8: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PluginLoginScreen()
    }

    internal val lambda_9: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        PluginStoreScreen()
    }

    internal val lambda_10: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AudioScreen()
    }

    internal val lambda_11: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SnifferScreen()
    }
}
