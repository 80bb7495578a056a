package com.wang.wangssxz.plugin

/** Plugin metadata. */
data class PluginInfo(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    /** Host patterns the plugin may request; "*" = any host. */
    val hosts: List<String>,
    val hasSearch: Boolean,
    val hasResolve: Boolean,
    val hasDetail: Boolean,
    /** Clipboard auto-detection targets (host patterns); ["*"] = accept any link. Empty = no auto detection. */
    val clipboard: List<String> = emptyList(),
    /** Plugin-declared settings schema. */
    val settings: List<PluginSetting> = emptyList(),
    /** Plugin-declared login flows. */
    val logins: List<PluginLogin> = emptyList(),
    val enabled: Boolean = true,
) {
    val anyHost: Boolean get() = hosts.contains("*")
    val clipboardAny: Boolean get() = clipboard.contains("*")

    /** True when this plugin asked for the clipboard AND the copied text carries a link it accepts. */
    fun matchesClipboard(text: String): Boolean {
        if (!hasResolve || clipboard.isEmpty()) return false
        // Captures only the host, stopping at a port or path, and lowercases it before matching.
        val hosts = "https?://([A-Za-z0-9.-]+)".toRegex()
            .findAll(text).map { it.groupValues[1].lowercase() }.toList()
        // A "*" clipboard entry still needs at least one http(s) link in the text.
        if (hosts.isEmpty()) return false
        if (clipboardAny) return true
        return hosts.any { h -> clipboard.any { hostMatches(it, h) } }
    }
}
