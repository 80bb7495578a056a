/*
 * Runs JavaScript plugins in QuickJS and manages their installation and state. Each plugin is
 * stored in filesDir/plugins as a pair of files: the script as <id>.js and its checked metadata as
 * <id>.json. A shared preference set holds the ids of disabled plugins, and each plugin has its
 * own preferences file for settings, storage values and login cookies. inspect validates a
 * script's meta, install writes both files, and reload rebuilds the observable list and starts a
 * background re-install for entries with an old schema. search, resolve and detail read the script
 * back from disk and evaluate one expression, then turn the JSON result into items and actions.
 * bind links the prelude's __ globals to Kotlin helpers, and the network helpers check URLs
 * against the declared hosts through checkHost and hostMatches. init must run before any member
 * that touches app.
 */
package com.wang.wangssxz.plugin

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.mutableStateOf
import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.asyncFunction
import com.dokar.quickjs.binding.function
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * 插件子系统的门面：列表状态、磁盘读写、安装校验、以及对插件脚本的调用。
 */
object Plugins {

    /** 注入每个 QuickJS 实例的宿主 API 包装（http / web / auth / html / storage / util / log） */
    internal const val PRELUDE = """
        const http = {
          request: async (o) => JSON.parse(await __http(JSON.stringify(o || {}))),
          get: async (url, headers) => (await http.request({ url: url, headers: headers })).body,
          post: async (url, body, headers) => (await http.request({ url: url, method: 'POST', body: body, headers: headers })).body,
          getJson: async (url, headers) => JSON.parse(await http.get(url, headers)),
        };
        const web = {
          load: async (url, options) => __webLoad(JSON.stringify(Object.assign({ url: url }, options || {}))),
          download: async (url, options) =>
            JSON.parse(await __webDownload(JSON.stringify(Object.assign({ url: url }, options || {})))),
          sniff: async (url, options) =>
            JSON.parse(await __webSniff(JSON.stringify(Object.assign({ url: url }, options || {})))),
        };
        const auth = {
          cookie: (id) => { const v = __authCookie(String(id)); return v === '' ? null : v; },
          require: (id) => { const v = auth.cookie(id); if (!v) throw new Error('LOGIN_REQUIRED:' + id); return v; },
          expire: (id) => { __authClear(String(id)); throw new Error('LOGIN_REQUIRED:' + id); },
        };
        const html = {
          select: (source, selector) => JSON.parse(__select(String(source), String(selector))),
        };
        const storage = {
          get: (key) => { const v = __storageGet(String(key)); return v === '' ? null : v; },
          set: (key, value) => { __storageSet(String(key), value == null ? '' : String(value)); },
        };
        const util = {
          md5: (text) => __md5(String(text)),
          base64Encode: (text) => __b64e(String(text)),
          base64Decode: (text) => __b64d(String(text)),
          sleep: async (ms) => { await __sleep(String(ms)); },
        };
        const log = (...args) => __log(args.map(a => typeof a === 'string' ? a : JSON.stringify(a)).join(' '));
        const console = { log: log, warn: log, error: log, info: log };
    """

    /**
     * The value is in milliseconds, so 40_000 is forty seconds.
     */
    internal const val TIMEOUT_MS = 40_000L

    /** 已安装插件 */
    val list = mutableStateOf<List<PluginInfo>>(emptyList())

    /** 按扩展名识别的媒体链接 */
    private val MEDIA_URL = Regex(
        "\\.(m3u8|mp4|m4v|mov|webm|flv|mkv|mp3|m4a|aac|flac|ogg|wav)\$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Every disk, preference and WebView helper goes through this. Using one before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Context
        private set

    fun init(context: Context) {
        // The application context is kept so that the singleton never holds an Activity.
        app = context.applicationContext
    }

    /**
     * mkdirs runs on every call. When the folder already exists it returns false, and that result
     * is ignored.
     */
    private fun dir(): File = File(app.filesDir, "plugins").apply { mkdirs() }

    private fun prefs(): SharedPreferences = app.getSharedPreferences("plugins", Context.MODE_PRIVATE)

    /**
     * Script and metadata share the id as their base name, so a plugin's files are found by id
     * alone.
     */
    internal fun file(id: String) = File(dir(), "$id.js")
    internal fun metaFile(id: String) = File(dir(), "$id.json")

    /** schema 版本：插件运行时升级后，旧缓存的 hosts/登录/设置会自动刷新 */
    internal const val SCHEMA = 2

    /** 是否正在后台刷新旧插件（运行时升级后的一次性迁移） */
    @Volatile
    var refreshing: Boolean = false

    /** 从磁盘扫描全部已安装插件，并应用启用状态；缺脚本的条目会被忽略（防脏数据） */
    fun reload() {
        // Only disabled ids are stored. Any plugin not in this set is treated as enabled.
        val disabled = prefs().getStringSet("disabled", emptySet()).orEmpty()
        val stale = mutableListOf<String>()
        // listFiles returns null if the folder can't be read, and orEmpty turns that into an empty
        // list.
        val all = dir().listFiles().orEmpty()
            .filter { it.extension == "json" }
            .mapNotNull { f ->
                runCatching {
                    val obj = JSONObject(f.readText())
                    // The id is queued as stale before fromJson runs. An old-schema file whose
                    // other fields fail to parse can still be queued, although runCatching drops
                    // it from the list.
                    if (obj.optInt("schema") < SCHEMA) stale.add(obj.getString("id"))
                    fromJson(obj)
                }.getOrNull()
            }
            .filter { file(it.id).exists() }
            .map { it.copy(enabled = it.id !in disabled) }
            .sortedBy { it.name }
        // Assigning the state value notifies Compose readers of the list.
        list.value = all
        if (stale.isNotEmpty()) refreshStale(stale)
    }

    /** 静默重装旧插件（从磁盘副本重新检视一份脚本），让它们自动获得新运行时声明的能力 */
    private fun refreshStale(ids: List<String>) {
        // A reload made while a pass is running, including the reloads that install itself
        // triggers, returns here and starts no second pass.
        if (refreshing) return
        refreshing = true
        // This scope is not tied to any lifecycle, so the pass runs until every child finishes.
        CoroutineScope(Dispatchers.Default).launch {
            // supervisorScope keeps one child's failure from cancelling its siblings. The
            // try/catch below also stops the exception from reaching the scope.
            supervisorScope {
                ids.forEach { id ->
                    launch {
                        try {
                            val f = file(id)
                            // The script is checked again with inspect. install then rewrites the
                            // metadata with the current SCHEMA, so the next reload no longer finds
                            // this entry stale.
                            if (f.exists()) install(inspect(f.readText()), f.readText())
                        } catch (_: Throwable) {
                            // 单个插件刷新失败不影响其他插件
                        }
                    }
                }
            }
            // The final reload runs before the flag is cleared, so an entry that failed again
            // starts no new pass until a later reload.
            reload()
            // Once this is cleared, a later reload may start another pass for entries that are
            // still stale.
            refreshing = false
        }
    }

    fun setEnabled(id: String, enabled: Boolean) {
        // The set returned by getStringSet must not be modified, so it is copied into a new
        // mutable set before editing.
        val set = prefs().getStringSet("disabled", emptySet()).orEmpty().toMutableSet()
        if (enabled) set.remove(id) else set.add(id)
        prefs().edit().putStringSet("disabled", set).apply()
        // reload applies the new enabled flag to the published list.
        reload()
    }

    fun delete(id: String) {
        // Removing the script alone would be enough to hide the entry, because reload skips
        // metadata that has no script file.
        file(id).delete()
        metaFile(id).delete()
        // This is the same preferences file that storage() opens. Clearing it drops the plugin's
        // settings, script storage and saved login cookies.
        app.getSharedPreferences("plugin_$id", Context.MODE_PRIVATE).edit().clear().apply()
        reload()
    }

    // ---------- 安装时检视 ----------

    /** 在空 QuickJS 里载入插件源码：读取 meta 与声明的函数并校验 */
    suspend fun inspect(script: String): PluginInfo {
        // length counts UTF-16 chars, so the limit is 2 * 1024 * 1024 = 2,097,152 chars.
        if (script.length > 2 * 1024 * 1024) throw PluginException("插件文件过大")
        // No plugin is passed, and the script is loaded only to read its top-level meta and check
        // which of search, resolve and detail are defined as functions.
        val info = evaluate(
            null, script,
            """
            JSON.stringify({
              meta: (typeof meta === 'object' && meta) ? meta : null,
              hasSearch: typeof search === 'function',
              hasResolve: typeof resolve === 'function',
              hasDetail: typeof detail === 'function'
            })
            """.trimIndent()
        )
        // The probe expression returns JSON text that always has all four keys, with meta set to
        // null when it is not an object.
        val obj = JSONObject(info)
        val meta = obj.optJSONObject("meta") ?: throw PluginException("插件缺少 meta 信息")
        val id = meta.optString("id").trim()
        // For example, "my.site-2" passes, while "a" (too short) and "my site" (contains a space)
        // are rejected.
        if (!id.matches(Regex("[A-Za-z0-9_.-]{2,64}"))) throw PluginException("插件 id 无效（只能包含字母、数字、点、下划线、短横线）")
        val name = meta.optString("name").trim()
        if (name.isEmpty()) throw PluginException("插件缺少名称")
        val hasSearch = obj.optBoolean("hasSearch")
        val hasResolve = obj.optBoolean("hasResolve")
        if (!hasSearch && !hasResolve) throw PluginException("插件需要实现 search 或 resolve 函数")
        // Entries are trimmed and lowercased, and blank ones are dropped. For example, ["
        // Example.COM ", ""] becomes ["example.com"].
        val hosts = meta.optJSONArray("hosts")
            ?.let { arr -> (0 until arr.length()).map { arr.optString(it).trim().lowercase() }.filter { it.isNotEmpty() } }
            .orEmpty()
        if (hosts.isEmpty()) throw PluginException("插件未声明要访问的域名（meta.hosts）")
        // 剪贴板规则：数组或字符串；true 表示匹配全部（"*"），其余为关闭
        val clipboard = when (val c = meta.opt("clipboard")) {
            is JSONArray -> (0 until c.length()).map { c.optString(it).trim().lowercase() }.filter { it.isNotEmpty() }
            is String -> listOf(c.trim().lowercase()).filter { it.isNotEmpty() }
            else -> if (c == true) listOf("*") else emptyList()
        }
        // A numeric version is kept as its text, so 2 becomes "2". A missing version defaults to
        // "1".
        val version = meta.opt("version")?.toString() ?: "1"
        val author = meta.optString("author")
        val description = meta.optString("description")
        val hasDetail = obj.optBoolean("hasDetail")
        val settings = parseSettings(meta.optJSONArray("settings"))
        val logins = parseLogins(meta.optJSONArray("logins"))
        // 登录项网址必须落在插件声明的具体域名内（声明了 "*" 的插件不允许登录项）
        for (login in logins) {
            val host = runCatching { URI(login.url).host?.lowercase() }.getOrNull()
            if (host == null || "*" in hosts || hosts.none { hostMatches(it, host) }) {
                throw PluginException("登录项“${login.name}”的网址不在插件声明的域名范围内")
            }
        }
        // enabled is not set here. reload later derives it from the disabled set.
        return PluginInfo(
            id = id, name = name, version = version, author = author, description = description,
            hosts = hosts, hasSearch = hasSearch, hasResolve = hasResolve, hasDetail = hasDetail,
            clipboard = if (hasResolve) clipboard else emptyList(), // 无 resolve 的插件绝不声明剪贴板规则
            settings = settings,
            logins = logins
        )
    }

    /** 剪贴板命中提议：返回所有启用且匹配剪贴板文本的插件 */
    fun matchClipboard(text: String): List<PluginInfo> =
        list.value.filter { it.enabled && it.matchesClipboard(text) }

    /** 写入磁盘（重装按覆盖语义：同 id 即替换源码，设置值自动保留） */
    fun install(info: PluginInfo, script: String) {
        // The script is written before the metadata, and reload ignores metadata whose script is
        // missing. The plugin_<id> preferences are untouched, which is why settings and logins
        // survive a reinstall.
        file(info.id).writeText(script)
        metaFile(info.id).writeText(toJson(info).toString())
        reload()
    }

    // ---------- 运行 ----------

    suspend fun search(plugin: PluginInfo, keyword: String, page: Int): List<PluginItem> {
        // JSONObject.quote produces a quoted, escaped string literal that JavaScript also accepts,
        // so the keyword cannot break out of the expression. page is an Int and is inserted as a
        // number.
        val result = call(plugin, "search(${JSONObject.quote(keyword)}, $page)")
        return parseItems(result)
    }

    suspend fun resolve(plugin: PluginInfo, url: String): List<PluginItem> {
        // The URL is quoted the same way as the search keyword.
        val result = call(plugin, "resolve(${JSONObject.quote(url)})")
        return parseItems(result)
    }

    suspend fun detail(plugin: PluginInfo, item: PluginItem): List<PluginItem> {
        // raw is the JSON object text that parseItems saved, so it reads as an object literal and
        // the script gets back the item it returned earlier.
        val result = call(plugin, "detail(${item.raw})")
        return parseItems(result)
    }

    private suspend fun call(plugin: PluginInfo, expression: String): String {
        // Any read failure, not only a missing file, is reported as a missing plugin file.
        val script = try { file(plugin.id).readText() } catch (e: Throwable) { throw PluginException("插件文件不存在") }
        // The script is re-read on every call, so a reinstall takes effect on the next call
        // without a restart.
        return evaluate(plugin, script, expression, async = true)
    }

    /**
     * 在独立的 QuickJS 实例中执行：加载宿主 API → 注入宿主能力 → 加载插件 → 求值 expression。
     * async 为 true 时等待 expression 的结果并用 JSON.stringify 回传。
     */
    private suspend fun evaluate(
        plugin: PluginInfo?, script: String, expression: String, async: Boolean = false
    ): String = withContext(Dispatchers.Default) {
        // The runtime itself (prelude, bindings, memory limits, the 40 s limit and error mapping)
        // lives in evaluatePlugin.
        evaluatePlugin(plugin, script, async, expression)
    }

    // ---------- 宿主能力 ----------

    /** 校验网址为 http/https，且域名在插件声明的 hosts 内（anyHost 插件不限域名） */
    internal fun checkHost(plugin: PluginInfo, url: String) {
        // A malformed URL throws URISyntaxException, and runCatching turns that into null.
        val uri = runCatching { URI(url) }.getOrNull()
        val host = uri?.host?.lowercase()
        if (uri == null || host == null || (uri.scheme != "http" && uri.scheme != "https")) {
            throw PluginException("无效的网址: $url")
        }
        // When plugin.anyHost is true, the declared list is skipped. Otherwise the lowercased host
        // must match at least one pattern through hostMatches.
        if (!plugin.anyHost && plugin.hosts.none { hostMatches(it, host) }) {
            throw PluginException("插件未声明访问 $host 的权限")
        }
    }

    /**
     * This runs on the IO dispatcher because the connection and the reads block.
     */
    internal suspend fun httpRequest(plugin: PluginInfo, options: JSONObject): String = withContext(Dispatchers.IO) {
        val url = options.optString("url")
        // Only the URL the script passed is checked. The per-request redirect setting below keeps
        // the connection from moving to another URL.
        checkHost(plugin, url)
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            // A redirect is handed back to the script rather than followed, so it can't lead to a
            // host the plugin did not declare.
            conn.instanceFollowRedirects = false
            // The method is uppercased and defaults to GET when absent or empty.
            conn.requestMethod = options.optString("method").ifEmpty { "GET" }.uppercase()
            // Each header value is taken with optString, so numbers and booleans are sent as their
            // text.
            options.optJSONObject("headers")?.let { h -> for (k in h.keys()) conn.setRequestProperty(k, h.optString(k)) }
            val body = options.optString("body")
            // An empty body is treated as no body, so doOutput is set only when there is something
            // to write.
            if (body.isNotEmpty()) {
                conn.doOutput = true
                // Kotlin's toByteArray encodes as UTF-8.
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = conn.responseCode
            // Bodies of 4xx and 5xx responses come from errorStream. That stream can be null, and
            // orEmpty then gives "".
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // The script receives only status and body. The prelude's http.get and http.post
            // return just the body.
            JSONObject().put("status", status).put("body", text).toString()
        } finally {
            // disconnect runs on every path, including exceptions thrown while connecting or
            // reading.
            conn.disconnect()
        }
    }

    /**
     * A boolean form of checkHost, used where a decision is needed instead of an exception.
     */
    internal fun allowed(plugin: PluginInfo, url: String): Boolean =
        runCatching { checkHost(plugin, url) }.isSuccess

    /** 用 WebView 打开页面，加载完成后执行 script 并返回结果 */
    internal suspend fun webLoad(plugin: PluginInfo, options: JSONObject): String {
        val url = options.optString("url")
        // Only the starting URL is checked here. Later top-level navigations are filtered by
        // shouldOverrideUrlLoading below.
        checkHost(plugin, url)
        // With no script given, the result is the page's full HTML.
        val script = options.optString("script").ifEmpty { "document.documentElement.outerHTML" }
        // For example, 50_000 becomes 35_000, 1_000 becomes 3_000, and a missing value gives
        // 20_000.
        val timeout = options.optLong("timeout", 20_000L).coerceIn(3_000L, 35_000L)
        val userAgent = options.optString("userAgent")
        // WebView has to be created and driven on the main thread, hence Dispatchers.Main.
        return withContext(Dispatchers.Main) {
            val web = WebView(app)
            try {
                // When the limit passes, withTimeout cancels the wait and throws
                // TimeoutCancellationException to the calling script.
                withTimeout(timeout) {
                    suspendCancellableCoroutine<String> { cont ->
                        web.settings.javaScriptEnabled = true
                        web.settings.domStorageEnabled = true
                        if (userAgent.isNotEmpty()) web.settings.userAgentString = userAgent
                        web.webViewClient = object : WebViewClient() {
                            // Returning true cancels a navigation to a URL that fails checkHost.
                            // This callback only sees navigations, not sub-resource requests.
                            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                                !allowed(plugin, request.url.toString())

                            // onPageFinished can fire more than once, for example after a
                            // redirect, so the isActive check below lets only the first result
                            // through.
                            override fun onPageFinished(view: WebView, finishedUrl: String?) {
                                view.evaluateJavascript(script) { value ->
                                    // evaluateJavascript 返回 JSON 编码的值，字符串需解码
                                    val decoded = runCatching { JSONArray("[$value]").opt(0) }.getOrNull()
                                    if (cont.isActive) cont.resume(if (decoded is String) decoded else value.orEmpty())
                                }
                            }
                        }
                        val headers = options.optJSONObject("headers")?.let { h ->
                            buildMap { for (k in h.keys()) put(k, h.optString(k)) }
                        }.orEmpty()
                        // The optional headers apply to this first request.
                        web.loadUrl(url, headers)
                    }
                }
            } finally {
                // destroy runs on success, timeout and cancellation, so no WebView outlives the
                // call.
                web.destroy()
            }
        }
    }

    /** 用 WebView 打开链接，捕获其触发的下载信息 */
    internal suspend fun webDownload(plugin: PluginInfo, options: JSONObject): String {
        val url = options.optString("url")
        checkHost(plugin, url)
        val timeout = options.optLong("timeout", 20_000L).coerceIn(3_000L, 35_000L)
        val referer = options.optString("referer")
        return withContext(Dispatchers.Main) {
            val web = WebView(app)
            try {
                withTimeout(timeout) {
                    suspendCancellableCoroutine<String> { cont ->
                        web.settings.javaScriptEnabled = true
                        web.settings.domStorageEnabled = true
                        // The result is the first download the page triggers. The cookie is read
                        // for the download link itself, so a script can repeat the request with
                        // it.
                        web.setDownloadListener { link, agent, contentDisposition, mimeType, contentLength ->
                            if (cont.isActive) {
                                cont.resume(
                                    JSONObject().put("url", link).put("userAgent", agent)
                                        .put("contentDisposition", contentDisposition).put("mimeType", mimeType)
                                        .put("contentLength", contentLength)
                                        .put("cookie", CookieManager.getInstance().getCookie(link).orEmpty())
                                        .toString()
                                )
                            }
                        }
                        // A Referer header is sent only when the script supplies one.
                        web.loadUrl(url, if (referer.isEmpty()) emptyMap() else mapOf("Referer" to referer))
                    }
                }
            } finally {
                web.destroy()
            }
        }
    }

    /** 按扩展名判断媒体类型（忽略 query 与 fragment），不是媒体返回 null */
    internal fun mediaType(link: String): String? =
        MEDIA_URL.find(link.substringBefore('#').substringBefore('?'))?.groupValues?.get(1)?.lowercase()

    /** 用 WebView 打开页面，嗅探其发出的第一个媒体请求 */
    internal suspend fun webSniff(plugin: PluginInfo, options: JSONObject): String {
        val url = options.optString("url")
        checkHost(plugin, url)
        // This uses the same clamp as webLoad, but the default is 15 seconds.
        val timeout = options.optLong("timeout", 15_000L).coerceIn(3_000L, 35_000L)
        val userAgent = options.optString("userAgent")
        return withContext(Dispatchers.Main) {
            val web = WebView(app)
            try {
                withTimeout(timeout) {
                    suspendCancellableCoroutine<String> { cont ->
                        web.settings.javaScriptEnabled = true
                        web.settings.domStorageEnabled = true
                        if (userAgent.isNotEmpty()) web.settings.userAgentString = userAgent
                        web.webViewClient = object : WebViewClient() {
                            // This callback runs on background threads for every request the page
                            // makes. It never blocks a request.
                            override fun shouldInterceptRequest(
                                view: WebView, request: WebResourceRequest
                            ): WebResourceResponse? {
                                val link = request.url.toString()
                                val type = mediaType(link)
                                // Requests arrive on several threads at once: the lock lets
                                // only the first one resume.
                                if (type != null) synchronized(cont) {
                                    // The result holds the first media URL and its extension type.
                                    // Any later matches find the continuation already resumed and
                                    // are ignored.
                                    if (cont.isActive) cont.resume(JSONObject().put("url", link).put("type", type).toString())
                                }
                                // Returning null lets the WebView perform the request normally.
                                return null
                            }
                        }
                        // Unlike webLoad, no headers are sent and navigations are not filtered.
                        web.loadUrl(url)
                    }
                }
            } finally {
                web.destroy()
            }
        }
    }

    /** 用 CSS 选择器解析 HTML，最多返回 500 个元素 */
    internal fun select(source: String, selector: String): String {
        val array = JSONArray()
        // Jsoup parses any text, however broken, into a document, so bad HTML never throws here.
        // An invalid selector can still throw.
        val elements: Elements = Jsoup.parse(source).select(selector)
        // Only the first 500 matches are returned, which bounds the JSON text handed back to the
        // script.
        for (element: Element in elements.take(500)) {
            val attrs = JSONObject()
            // Attributes are flattened into one object. For example, <a href="/x" class="c"> gives
            // {"href":"/x","class":"c"}.
            for (attribute in element.attributes()) attrs.put(attribute.key, attribute.value)
            array.put(
                JSONObject().put("text", element.text()).put("html", element.html())
                    .put("outerHtml", element.outerHtml()).put("attrs", attrs)
            )
        }
        return array.toString()
    }

    // ---------- 序列化 ----------

    private fun parseItems(json: String): List<PluginItem> {
        // The result from the script is expected as JSON text. Leading and trailing whitespace is
        // trimmed before the first char is checked.
        val value = json.trim()
        // An array is used as it is, and a single object is treated as an array of one. Anything
        // else, such as "null", yields no items.
        val arr = when {
            value.startsWith("[") -> JSONArray(value)
            value.startsWith("{") -> JSONArray().put(JSONObject(value))
            else -> JSONArray()
        }
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A title is the only required field. Objects without one are dropped entirely.
            val title = o.optString("title").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // The single action and the actions array are both accepted, in that order. Entries
            // that fail parseAction are left out.
            val actions = buildList {
                o.optJSONObject("action")?.let { parseAction(it, title)?.let(::add) }
                o.optJSONArray("actions")?.let { a ->
                    for (j in 0 until a.length()) a.optJSONObject(j)?.let { parseAction(it, title)?.let(::add) }
                }
            }
            PluginItem(
                title = title,
                subtitle = o.optString("subtitle"),
                cover = o.optString("cover"),
                actions = actions,
                folder = o.optBoolean("folder"),
                raw = o.toString()
            )
        }
    }

    private fun parseAction(obj: JSONObject, title: String): PluginAction? {
        // An action with no URL, or only blanks, is discarded.
        val url = obj.optString("url").trim().takeIf { it.isNotEmpty() } ?: return null
        // For example, with no type given, "magnet:?xt=urn:btih:..." becomes magnet and any other
        // URL becomes download.
        val type = obj.optString("type").ifEmpty {
            if (url.startsWith("magnet:")) "magnet" else "download"
        }
        // An unknown type discards the action instead of falling back to a default.
        if (type !in setOf("magnet", "download", "play", "browse")) return null
        // 非磁力链接只接受 http/https
        if (type != "magnet" && !url.startsWith("http://") && !url.startsWith("https://")) return null
        val headers = obj.optJSONObject("headers")?.let { h ->
            buildMap { for (k in h.keys()) put(k, h.optString(k)) }
        }.orEmpty()
        // When the script gives no label, one is chosen from the type.
        val label = obj.optString("label").ifEmpty {
            when (type) { "magnet" -> "解析磁力"; "play" -> "在线播放"; "browse" -> "打开网页"; else -> "下载" }
        }
        // filename is null when absent. multiThread defaults to true and hls to false.
        return PluginAction(
            type = type,
            url = url,
            label = label,
            filename = obj.optString("filename").ifEmpty { null },
            headers = headers,
            multiThread = obj.optBoolean("multiThread", true),
            hls = obj.optBoolean("hls", false)
        )
    }

    /**
     * schema is written so reload can tell current metadata from old. enabled is not stored,
     * because it lives in the disabled preference set.
     */
    internal fun toJson(info: PluginInfo): JSONObject = JSONObject()
        .put("schema", SCHEMA)
        .put("id", info.id)
        .put("name", info.name)
        .put("version", info.version)
        .put("author", info.author)
        .put("description", info.description)
        .put("hosts", JSONArray(info.hosts))
        .put("clipboard", JSONArray(info.clipboard))
        .put("logins", JSONArray().also { arr ->
            info.logins.forEach { l ->
                arr.put(JSONObject().put("id", l.id).put("name", l.name).put("url", l.url)
                    .put("required", JSONArray(l.required)).put("userAgent", l.userAgent))
            }
        })
        .put("settings", JSONArray().also { arr ->
            info.settings.forEach { s ->
                arr.put(JSONObject().put("key", s.key).put("label", s.label).put("hint", s.hint).put("secret", s.secret))
            }
        })
        .put("hasSearch", info.hasSearch)
        .put("hasResolve", info.hasResolve)
        .put("hasDetail", info.hasDetail)

    /**
     * getString throws when id or name is missing. The runCatching in reload then drops the file.
     */
    private fun fromJson(obj: JSONObject) = PluginInfo(
        id = obj.getString("id"),
        name = obj.getString("name"),
        version = obj.optString("version", "1"),
        author = obj.optString("author"),
        description = obj.optString("description"),
        hosts = obj.optJSONArray("hosts")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty(),
        hasSearch = obj.optBoolean("hasSearch"),
        hasResolve = obj.optBoolean("hasResolve"),
        hasDetail = obj.optBoolean("hasDetail"),
        clipboard = obj.optJSONArray("clipboard")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty(),
        settings = parseSettings(obj.optJSONArray("settings")),
        logins = parseLogins(obj.optJSONArray("logins"))
    )

    private fun parseSettings(arr: JSONArray?): List<PluginSetting> {
        // A missing settings array means no settings.
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val key = o.optString("key").trim()
            // Keys must be 1 to 40 chars of letters, digits, dot, underscore or dash. Entries that
            // fail are dropped, not rejected.
            if (!key.matches(Regex("[A-Za-z0-9_.-]{1,40}"))) return@mapNotNull null
            PluginSetting(
                key = key,
                label = o.optString("label").ifEmpty { key },
                hint = o.optString("hint"),
                secret = o.optBoolean("secret")
            )
        }.take(8)
    }

    // ---------- WebView 登录态 ----------

    /** 解析 logins 声明：只接受 https 网址 */
    private fun parseLogins(arr: JSONArray?): List<PluginLogin> {
        // A missing logins array means no logins.
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").trim()
            val url = o.optString("url").trim()
            // Login ids allow no dot, unlike plugin ids. The URL must use https.
            if (!id.matches(Regex("[A-Za-z0-9_-]{1,32}")) || !url.startsWith("https://")) return@mapNotNull null
            PluginLogin(
                id = id,
                name = o.optString("name").ifEmpty { id },
                url = url,
                required = o.optJSONArray("required")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }.orEmpty(),
                userAgent = o.optString("userAgent")
            )
        }.take(6)
    }

    /**
     * For example, "a=1; b=2; c" gives {a, b}. The "c" part has no "=", so substringBefore returns
     * "" and the name is dropped.
     */
    private fun cookieNames(cookie: String): Set<String> =
        cookie.split(";").map { it.substringBefore("=", "").trim() }.filter { it.isNotEmpty() }.toSet()

    /** 当前存储的登录 Cookie（空串=未登录） */
    fun loginCookie(plugin: PluginInfo, loginId: String): String =
        storage(plugin).getString("login.$loginId", "").orEmpty()

    /**
     * Login state means only that a cookie string is stored. It is never checked against the site.
     */
    fun isLoggedIn(plugin: PluginInfo, login: PluginLogin): Boolean = loginCookie(plugin, login.id).isNotEmpty()

    /**
     * 登录窗口关闭时捕获该登录 URL 的 Cookie；拿到 required 中的全部 Cookie 即视为登录成功。
     */
    fun captureLogin(plugin: PluginInfo, login: PluginLogin): Boolean {
        // getCookie can throw when the WebView provider is unavailable. runCatching treats that
        // like an empty cookie.
        val cookie = runCatching { CookieManager.getInstance().getCookie(login.url) }.getOrNull().orEmpty()
        if (cookie.isEmpty()) return false
        val names = cookieNames(cookie)
        // For example, with required ["SID"], the cookie "SID=x; lang=en" is accepted and
        // "lang=en" is not. With an empty required list, any non-empty cookie is accepted.
        if (login.required.isNotEmpty() && !names.containsAll(login.required)) return false
        // The whole cookie header string is stored. auth.cookie in the prelude returns it as it
        // is.
        storage(plugin).edit().putString("login.${login.id}", cookie).apply()
        return true
    }

    /** 清除本地凭据 + WebView 里该域名的 Cookie（含父域），彻底退出 */
    fun logout(plugin: PluginInfo, login: PluginLogin) {
        // The names are read before the stored value is removed. Otherwise they would be lost.
        val names = cookieNames(loginCookie(plugin, login.id))
        storage(plugin).edit().remove("login.${login.id}").apply()
        runCatching {
            val cm = CookieManager.getInstance()
            val host = URI(login.url).host ?: return@runCatching
            // For example, the host a.b.example.com gives a.b.example.com, b.example.com and
            // example.com. A one-label host gives no domains.
            val domains = (0..host.split(".").size - 2).map { host.split(".").drop(it).joinToString(".") }
            (names + cookieNames(cm.getCookie(login.url).orEmpty())).forEach { name ->
                cm.setCookie(login.url, "$name=; Max-Age=0; Path=/")
                domains.forEach { d -> cm.setCookie(login.url, "$name=; Max-Age=0; Path=/; Domain=.$d") }
            }
            // flush writes the expired cookies to storage at once, instead of waiting for
            // CookieManager to sync later.
            cm.flush()
        }
    }

    fun getSetting(plugin: PluginInfo, key: String): String =
        storage(plugin).getString(key, "").orEmpty()

    fun setSetting(plugin: PluginInfo, key: String, value: String) {
        // Values are trimmed before saving, so "  key " is stored as "key".
        storage(plugin).edit().putString(key, value.trim()).apply()
    }

    /**
     * Settings, script storage and login cookies share this one file, which is the file delete
     * clears.
     */
    internal fun storage(plugin: PluginInfo): SharedPreferences =
        app.getSharedPreferences("plugin_${plugin.id}", Context.MODE_PRIVATE)

    /** 把宿主能力注册为 PRELUDE 使用的 __xxx 全局函数 */
    internal fun bind(js: QuickJs, plugin: PluginInfo) {
        // The prelude always passes JSON.stringify output, so args[0] is parsed as an object
        // holding the options.
        js.asyncFunction("__http") { args -> performHttpRequest(JSONObject(args[0] as String), plugin) }
        js.asyncFunction("__webLoad") { args -> webLoad(plugin, JSONObject(args[0] as String)) }
        js.asyncFunction("__webDownload") { args -> webDownload(plugin, JSONObject(args[0] as String)) }
        js.asyncFunction("__webSniff") { args -> webSniff(plugin, JSONObject(args[0] as String)) }
        // The prelude passes String(ms). For example, "1500.7" sleeps 1500 ms, and text that is
        // not a number sleeps 0.
        js.asyncFunction("__sleep") { args -> delay((args[0] as String).toDoubleOrNull()?.toLong() ?: 0L) }
        // "" comes back when there is no login, and the prelude turns that into null.
        js.function("__authCookie") { args -> loginCookie(plugin, args[0] as String) }
        // The id is inserted with plain string templating, so any value forms a key with the
        // login. prefix.
        js.function("__authClear") { args -> storage(plugin).edit().remove("login.${args[0]}").apply() }
        js.function("__select") { args -> select(args[0] as String, args[1] as String) }
        // Missing keys return "". Because the prelude maps "" to null and stores null as "", an
        // empty value reads back as null.
        js.function("__storageGet") { args -> storage(plugin).getString(args[0] as String, "").orEmpty() }
        js.function("__storageSet") { args ->
            storage(plugin).edit().putString(args[0] as String, args[1] as String).apply()
        }
        // The text is hashed as UTF-8 and returned as 32 lowercase hex chars.
        js.function("__md5") { args ->
            MessageDigest.getInstance("MD5").digest((args[0] as String).toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
        // NO_WRAP keeps the result on one line, with no trailing newline.
        js.function("__b64e") { args -> Base64.encodeToString((args[0] as String).toByteArray(), Base64.NO_WRAP) }
        // DEFAULT decoding accepts input with or without line breaks. The bytes are read back as
        // UTF-8 text.
        js.function("__b64d") { args -> String(Base64.decode(args[0] as String, Base64.DEFAULT)) }
        // Every log line is tagged Plugin and starts with the plugin id.
        js.function("__log") { args -> Log.d("Plugin", "[${plugin.id}] ${args[0]}") }
    }

}

/**
 * The pattern and the host are compared as they are, so both are expected in lowercase, as inspect
 * and checkHost provide.
 */
fun hostMatches(pattern: String, host: String): Boolean {
    // For example, example.com matches example.com and v.example.com, but not badexample.com.
    if (!pattern.contains('*')) return host == pattern || host.endsWith(".$pattern")
    // Each * stands for a run of letters, digits and dashes inside one label. Any number of extra
    // labels may come before it.
    val re = pattern.split('*')
        .joinToString("[a-z0-9-]*") { Regex.escape(it) }
    // For example, cdn*.example.com matches cdn3.example.com and x.cdn.example.com. A bare "*"
    // matches any host made of letters, digits, dashes and dots.
    return Regex("^(?:[a-z0-9-]+\\.)*$re$").matches(host)
}

// 离屏 WebView 巡页：执行页面 JS、静音播放、扫 video/audio/source 真实地址，
// 同时由 WebViewClient 被动收集请求。
internal suspend fun sniffMedia(userAgent: String, url: String, timeout: Long): String {
    // A WebView has to be created on the main thread, so this function must be called from it.
    val wv = WebView(Plugins.app)
    // 与 WebViewClient 共享的线程安全表
    val collected = Collections.synchronizedMap(LinkedHashMap<String, String>())   // url -> referer
    var title = ""
    var pageUrl = url
    // A deadline of 0 means no media has been found yet.
    var deadline = 0L
    // The page script mutes and plays each video and audio element, collects currentSrc or src,
    // and returns title, page URL and list as JSON text. It returns '' if anything throws.
    val deep = "(function(){try{var out=[];document.querySelectorAll('video,audio,source').forEach(function(e){" +
        "try{if(e.tagName!=='SOURCE'){e.muted=true;var p=e.play&&e.play();if(p&&p.catch)p.catch(function(){});}}catch(x){}" +
        "var s=e.currentSrc||e.src;if(s)out.push(s);});" +
        "return JSON.stringify({title:document.title||'',page:location.href,list:out});" +
        "}catch(e){return '';}})()"
    try {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        // Autoplay has to work without a user gesture, or the play() calls would not start loading
        // the media.
        wv.settings.mediaPlaybackRequiresUserGesture = false
        if (userAgent.isNotEmpty()) wv.settings.userAgentString = userAgent
        // This is read after any override, so the reported user agent is the one the WebView
        // actually sent.
        val ua = wv.settings.userAgentString
        wv.webViewClient = SniffWebViewClient(collected)
        // The off-screen view is given a 1080x1920 size because it is never attached to a window.
        wv.layout(0, 0, 1080, 1920)     // 离屏给个尺寸
        wv.loadUrl(url)
        val start = System.currentTimeMillis()
        // The page is polled every 700 ms until the timeout, or until the early exit below.
        while (System.currentTimeMillis() - start < timeout) {
            delay(700)
            // The coroutine waits here until RawValueCallback resumes it with the script's raw
            // result.
            val raw = suspendCancellableCoroutine<String> { c ->
                wv.evaluateJavascript(deep, RawValueCallback(c))
            }
            val obj = runCatching {
                // The result is decoded twice. evaluateJavascript wraps the JSON string in quotes,
                // and optString(0) unwraps it. A '' result makes JSONObject throw, which yields
                // null.
                JSONObject(JSONArray("[$raw]").optString(0))
            }.getOrNull()
            if (obj != null) {
                obj.optString("title").takeIf { it.isNotEmpty() }?.let { title = it }
                obj.optString("page").takeIf { it.isNotEmpty() }?.let { pageUrl = it }
                // Addresses found in the DOM are recorded with the latest page URL as their
                // referer.
                obj.optJSONArray("list")?.let { a ->
                    for (i in 0 until a.length()) recordMedia(collected, a.optString(i), pageUrl)
                }
            }
            // For example, if media first shows up at 2.1 s, polling continues until the first
            // check after 6.1 s. It still stops at the overall timeout.
            if (collected.isNotEmpty()) {
                if (deadline == 0L) deadline = System.currentTimeMillis()
                if (System.currentTimeMillis() - deadline > 4000) break   // 出结果后再等 4s
            }
        }
        // 汇总 DOM 扫描与被动拦截收集到的地址
        val media = JSONArray()
        // Iterating a synchronizedMap requires holding its lock, because the WebViewClient may
        // still be adding entries.
        synchronized(collected) {
            collected.forEach { (u, ref) ->
                val type = Plugins.mediaType(u) ?: ""
                media.put(
                    JSONObject().put("url", u).put("type", type)
                        .put("referer", ref.ifEmpty { pageUrl }).put("userAgent", ua)
                )
            }
        }
        // The result always has title, url and media, even when nothing was found.
        return JSONObject().put("title", title).put("url", pageUrl).put("media", media).toString()
    } finally {
        // Errors during teardown are ignored, so they cannot replace the result or the exception
        // already leaving the try.
        runCatching { wv.stopLoading(); wv.loadUrl("about:blank"); wv.destroy() }
    }
}

internal fun recordMedia(map: MutableMap<String, String>, s: String?, referer: String?) {
    // Only absolute http and https addresses are kept, so blob: and data: sources are skipped.
    if (s == null || (!s.startsWith("http://") && !s.startsWith("https://"))) return
    // An address must end in a known media extension, judged without its query or fragment.
    if (Plugins.mediaType(s) == null) return
    // Once 60 entries exist, any new address is ignored.
    if (map.size >= 60) return       // 最多记录 60 条
    // The first referer recorded for an address is kept, and later sightings don't change it.
    map.putIfAbsent(s, referer ?: "")
}
