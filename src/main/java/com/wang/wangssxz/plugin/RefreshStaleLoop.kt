/*
 * Walks the ids in order, re-parsing each plugin source and rewriting its metadata, then calls
 * refreshStaleReload once after every id is handled.
 */
package com.wang.wangssxz.plugin

import org.json.JSONObject

// 逐个重新解析插件源码并写回元数据；解析失败的只把元数据里的 schema 标成 2。全部处理完再回主线程刷新列表。
internal suspend fun refreshStaleLoop(ids: List<String>) {
    for (id in ids) {
        try {
            val info = Plugins.inspect(Plugins.file(id).readText())
            // If the parsed id differs from the file's id, nothing is written and the old metadata
            // stays.
            if (info.id == id) {
                Plugins.metaFile(id).writeText(Plugins.toJson(info).toString())
            }
        } catch (t: Throwable) {
            // 解析失败：保留原元数据，只更新 schema，失败也忽略。
            runCatching {
                Plugins.metaFile(id).writeText(
                    JSONObject(Plugins.metaFile(id).readText())
                        .put("schema", Plugins.SCHEMA)
                        .toString()
                )
            }
        }
    }
    refreshStaleReload()
}
