/*
 * Lists the selectable primary colors in the order their stored index uses.
 */
package com.wang.wangssxz.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 主题主色预设。hue 是种子色相（0-360）。
 * [dynamic] 的预设不用固定种子色、跟随系统壁纸取色（API 31+）。
 */
enum class ThemeColor(val label: String, val hue: Float, val dynamic: Boolean = false) {
    /**
     * The hue here only matters when dynamic color is unavailable.
     */
    Dynamic("跟随壁纸", 217f, dynamic = true),
    Blue("海蓝", 217f),
    Teal("青绿", 174f),
    Green("森绿", 140f),
    Orange("暖橙", 28f),
    Red("绯红", 355f),
    Purple("藤紫", 268f),
    Pink("樱粉", 330f);

    /**
     * The swatch ignores dark mode.
     */
    val preview: Color get() = hsl(hue, 0.7f, 0.50f)
}
