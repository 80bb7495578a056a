/*
 * Keeps an observable favorites list, always sorted newest first, and mirrors it to a JSON array
 * file. init sets the file and loads the list, so it must run before any change is written. add,
 * rename and remove build a new list and pass it to save, which replaces the state value and then
 * rewrites the whole file. Entries are matched by key rather than by exact URL, so two links that
 * contain the same hash-like run count as one favorite.
 */
package com.wang.wangssxz.core

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 收藏列表，持久化为 files 目录下的 favorites.json。
 */
object Favorites {

    /** 响应式列表，按收藏时间倒序；写入由 [save] 完成。 */
    val list = mutableStateOf<List<Favorite>>(emptyList())

    private lateinit var file: File

    fun init(context: Context) {
        file = File(context.filesDir, "favorites.json")
        // A missing or malformed file makes this fall back to an empty list. Entries that are not
        // objects, or whose url is empty, are skipped.
        list.value = runCatching {
            val arr = JSONArray(file.readText())
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val url = o.optString("url")
                    if (url.isEmpty()) continue
                    add(Favorite(o.optString("name"), url, o.optLong("time")))
                }
            }
        }.getOrDefault(emptyList()).sortedByDescending { it.time }
    }

    private fun save(next: List<Favorite>) {
        list.value = next.sortedByDescending { it.time }
        // Write errors are swallowed, and the in-memory list already holds the new value.
        runCatching {
            val arr = JSONArray()
            list.value.forEach {
                arr.put(JSONObject().put("name", it.name).put("url", it.url).put("time", it.time))
            }
            file.writeText(arr.toString())
        }
    }

    /** 收藏键：链接中首个 40 或 32 位字母数字串（转小写），无则用 URL 自身。 */
    private fun key(url: String): String {
        // At each position the 40-character alternative is tried before the 32-character one, so a
        // 40-character run yields all 40 characters. A 35-character run yields its first 32.
        val h = Regex("""[a-zA-Z0-9]{40}|[a-zA-Z0-9]{32}""").find(url)?.value
        return h?.lowercase() ?: url
    }

    fun find(url: String): Favorite? {
        val k = key(url)
        return list.value.firstOrNull { key(it.url) == k }
    }

    fun add(name: String, url: String) {
        // A duplicate key is ignored, which keeps the existing entry's name and time.
        if (find(url) != null) return
        save(list.value + Favorite(name, url, System.currentTimeMillis()))
    }

    fun rename(url: String, name: String) {
        val k = key(url)
        // Every entry with the same key is renamed. Its time does not change, so the order stays
        // the same.
        save(list.value.map { if (key(it.url) == k) it.copy(name = name) else it })
    }

    fun remove(url: String) {
        val k = key(url)
        save(list.value.filterNot { key(it.url) == k })
    }
}
