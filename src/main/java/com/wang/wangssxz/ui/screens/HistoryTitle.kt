package com.wang.wangssxz.ui.screens

import androidx.compose.runtime.ProduceStateScope
import com.wang.wangssxz.download.XL
import com.wang.wangssxz.ui.UiHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Title is the name of the largest file in the torrent, falling back to the hash
internal suspend fun ProduceStateScope<String?>.historyTitle(
    item: HistoryItem,
    ui: UiHost,
) {
    value = withContext(Dispatchers.IO) {
        runCatching {
            // XL is initialised before the torrent is read; any exception also falls back to the
            // hash.
            XL.init(ui.context)
            val info = XL.torrentInfo(item.file.path)
            // Only the first mFileCount entries are compared by size.
            info.mSubFileInfo?.take(info.mFileCount)?.maxByOrNull { it.mFileSize }?.mFileName
        }.getOrNull() ?: item.hash
    }
}
