package com.wang.wangssxz.plugin

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

// 等待下载监听器给出下载信息。
internal suspend fun awaitDownload(found: CompletableDeferred<JSONObject>): JSONObject = found.await()
