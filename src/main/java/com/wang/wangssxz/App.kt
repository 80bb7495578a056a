/*
 * Sets up the app's process-wide state when it starts: it stores itself as the shared instance,
 * then initializes preferences, downloads, favorites and plugins, loads the plugins, and finally
 * starts UMeng analytics.
 */
package com.wang.wangssxz

import android.app.Application
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.wang.wangssxz.core.Favorites
import com.wang.wangssxz.core.Prefs
import com.wang.wangssxz.download.DownloadEngine
import com.wang.wangssxz.plugin.Plugins

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so App.instance is readable by anything called after this line.
        instance = this
        Prefs.init(this)
        DownloadEngine.init(this)
        Favorites.init(this)
        Plugins.init(this)
        // Loads plugins only after Plugins.init has received the context.
        Plugins.reload()
        initAnalytics()
    }

    private fun initAnalytics() {
        if (UMENG_APP_KEY.isEmpty()) return
        // A failure inside the analytics SDK is logged rather than crashing app startup.
        runCatching {
            UMConfigure.setLogEnabled(false)
            UMConfigure.preInit(this, UMENG_APP_KEY, CHANNEL)
            UMConfigure.init(
                this,
                UMENG_APP_KEY,
                CHANNEL,
                UMConfigure.DEVICE_TYPE_PHONE,
                "",
            )
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        }.onFailure {
            Log.e("App", "UMeng init failed", it)
        }
    }

    companion object {
        private const val CHANNEL = "official"
        private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"

        /**
         * Only onCreate assigns this; reading it before then throws.
         */
        lateinit var instance: App
            private set
    }
}
