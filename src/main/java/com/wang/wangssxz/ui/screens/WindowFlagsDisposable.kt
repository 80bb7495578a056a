package com.wang.wangssxz.ui.screens

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import com.wang.wangssxz.core.Prefs

class WindowFlagsDisposable(private val window: Window?) : DisposableEffectResult {
    // Keeps the screen-on flag only while the "pcl" preference is enabled
    override fun dispose() {
        // When "pcl" is on, the flag stays set after this effect leaves composition.
        if (!Prefs.on("pcl")) window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
