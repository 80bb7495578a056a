/*
 * Orders plugins by name using the name type's natural ordering.
 */
package com.wang.wangssxz.plugin

// 重新加载时按名字排序插件列表。
internal class ReloadNameComparator : Comparator<PluginInfo> {
    override fun compare(a: PluginInfo, b: PluginInfo): Int = compareValues(a.name, b.name)
}
