/*
 * Builds the app's Material 3 color scheme and wraps content in MaterialTheme. AppTheme decides
 * dark mode, picks a ThemeColor preset by its stored index, and takes the wallpaper-based scheme
 * when the preset is dynamic on API 31+. In every other case it builds a full scheme from the
 * preset's hue through seedScheme and hsl. In dark mode with the pure-black preference on,
 * pureBlack then overwrites the neutral surfaces. A side effect matches the status and navigation
 * bar icon contrast to the chosen mode.
 */
package com.wang.wangssxz.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import com.wang.wangssxz.core.Prefs

/** 把 HSL（h: 0-360, s/l: 0-1）转成 Compose Color（走 ColorUtils 的 HSL 转换） */
internal fun hsl(h: Float, s: Float, l: Float): Color {
    // The double modulo maps any hue into [0, 360): -30 gives -30 + 360 = 330, and 420 gives 60.
    // Saturation and lightness are clamped, so out-of-range inputs never reach ColorUtils.
    val rgb = ColorUtils.HSLToColor(
        floatArrayOf(((h % 360f) + 360f) % 360f, s.coerceIn(0f, 1f), l.coerceIn(0f, 1f))
    )
    return Color(rgb)
}

/**
 * 用种子色相生成一套完整的 Material 3 配色。
 *
 * 各组配色：
 * - primary：主色调，按钮 / 选中 / 链接（种子色）。
 * - secondary：同色相略灰略淡，用在次要强调（徽章、次要按钮）。
 * - tertiary：相邻色相（+60°），和主色形成低调对比。
 * - surface 等中性色：同一色相的淡 / 深灰，背景和卡片之间有可见层次。
 *
 * 没有动态取色的设备（<API 31）和用户选了固定主色时用。
 */
private fun seedScheme(hue: Float, dark: Boolean): ColorScheme {
    // Secondary shares the primary hue and differs only in saturation and lightness.
    val secHue = hue
    // This can pass 360 (Red: 355 + 60 = 415). hsl wraps it to 55.
    val terHue = hue + 60f
    // The dark and light branches mirror each other: dark primary (0.85, 0.78) is light
    // inversePrimary, and light primary (0.62, 0.42) is dark inversePrimary.
    return if (dark) {
        darkColorScheme(
            primary = hsl(hue, 0.85f, 0.78f),
            onPrimary = hsl(hue, 0.80f, 0.20f),
            primaryContainer = hsl(hue, 0.62f, 0.30f),
            onPrimaryContainer = hsl(hue, 0.90f, 0.91f),
            inversePrimary = hsl(hue, 0.62f, 0.42f),

            secondary = hsl(secHue, 0.30f, 0.78f),
            onSecondary = hsl(secHue, 0.25f, 0.20f),
            secondaryContainer = hsl(secHue, 0.20f, 0.29f),
            onSecondaryContainer = hsl(secHue, 0.45f, 0.90f),

            tertiary = hsl(terHue, 0.50f, 0.78f),
            onTertiary = hsl(terHue, 0.40f, 0.20f),
            tertiaryContainer = hsl(terHue, 0.35f, 0.30f),
            onTertiaryContainer = hsl(terHue, 0.70f, 0.90f),

            background = hsl(hue, 0.14f, 0.07f),
            onBackground = hsl(hue, 0.20f, 0.90f),
            surface = hsl(hue, 0.14f, 0.07f),
            onSurface = hsl(hue, 0.20f, 0.90f),

            surfaceVariant = hsl(hue, 0.10f, 0.28f),
            onSurfaceVariant = hsl(hue, 0.14f, 0.78f),

            surfaceTint = hsl(hue, 0.85f, 0.78f),
            inverseSurface = hsl(hue, 0.20f, 0.90f),

            inverseOnSurface = hsl(hue, 0.08f, 0.19f),
            outline = hsl(hue, 0.07f, 0.58f),
            outlineVariant = hsl(hue, 0.10f, 0.28f),

            // 中性层级：同色相，L 从 surface 到 highest 逐级上探，卡片在背景上可见。
            surfaceDim = hsl(hue, 0.14f, 0.07f),
            surfaceBright = hsl(hue, 0.10f, 0.22f),
            surfaceContainerLowest = hsl(hue, 0.16f, 0.045f),
            surfaceContainerLow = hsl(hue, 0.13f, 0.10f),
            surfaceContainer = hsl(hue, 0.12f, 0.12f),
            surfaceContainerHigh = hsl(hue, 0.11f, 0.155f),
            surfaceContainerHighest = hsl(hue, 0.10f, 0.20f),
        )
    } else {
        // Light on-colors for primary, secondary and tertiary are plain white, since those roles
        // sit at lightness 0.40–0.42.
        lightColorScheme(
            primary = hsl(hue, 0.62f, 0.42f),
            onPrimary = Color.White,
            primaryContainer = hsl(hue, 0.90f, 0.91f),
            onPrimaryContainer = hsl(hue, 0.80f, 0.16f),
            inversePrimary = hsl(hue, 0.85f, 0.78f),

            secondary = hsl(secHue, 0.18f, 0.40f),
            onSecondary = Color.White,
            secondaryContainer = hsl(secHue, 0.45f, 0.90f),
            onSecondaryContainer = hsl(secHue, 0.30f, 0.16f),

            tertiary = hsl(terHue, 0.38f, 0.40f),
            onTertiary = Color.White,
            tertiaryContainer = hsl(terHue, 0.70f, 0.90f),
            onTertiaryContainer = hsl(terHue, 0.50f, 0.16f),

            background = hsl(hue, 0.50f, 0.985f),
            onBackground = hsl(hue, 0.10f, 0.11f),
            surface = hsl(hue, 0.50f, 0.985f),
            onSurface = hsl(hue, 0.10f, 0.11f),

            surfaceVariant = hsl(hue, 0.25f, 0.90f),
            onSurfaceVariant = hsl(hue, 0.08f, 0.30f),

            surfaceTint = hsl(hue, 0.62f, 0.42f),
            inverseSurface = hsl(hue, 0.08f, 0.19f),

            outline = hsl(hue, 0.07f, 0.48f),
            outlineVariant = hsl(hue, 0.18f, 0.80f),
            inverseOnSurface = hsl(hue, 0.30f, 0.95f),

            // 中性层级：从 surfaceContainerLowest（最白）到 Highest 逐级加深。
            surfaceDim = hsl(hue, 0.18f, 0.86f),
            surfaceBright = hsl(hue, 0.50f, 0.985f),
            surfaceContainerLowest = Color.White,
            surfaceContainerLow = hsl(hue, 0.42f, 0.965f),
            surfaceContainer = hsl(hue, 0.36f, 0.945f),
            surfaceContainerHigh = hsl(hue, 0.3f, 0.925f),
            surfaceContainerHighest = hsl(hue, 0.26f, 0.90f),
        )
    }
}

/**
 * 纯黑化：background / surface / surfaceDim / surfaceContainer 换成真黑（#000），
 * 其余容器层级换成固定的深灰。
 */
private fun pureBlack(scheme: ColorScheme): ColorScheme {
    // Only the listed fields change, so surfaceBright, surfaceVariant and outline keep the hue
    // tint. This runs after either the dynamic or the seeded scheme.
    val black = Color.Black
    return scheme.copy(
        background = black,
        surface = black,
        surfaceDim = black,
        surfaceContainer = black,
        surfaceContainerLowest = Color(0xFF0C0C0C),
        surfaceContainerLow = Color(0xFF121212),
        surfaceContainerHigh = Color(0xFF191919),
        surfaceContainerHighest = Color(0xFF212121),
    )
}

/** 当前是否处于深色模式——考虑用户的「深色模式」设置，而不只是系统。 */
@Composable
fun isAppInDarkTheme(): Boolean = when (Prefs.themeMode.intValue) {
    // Stored mode 1 forces light and 2 forces dark. Any other value follows the system setting.
    1 -> false
    2 -> true
    else -> isSystemInDarkTheme()
}

/**
 * Wraps content in MaterialTheme with the resolved colors and shared Typography, and keeps the
 * system bar icons readable against them.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = false, // forces dark when true
    content: @Composable () -> Unit
) {
    // Passing true forces dark, but false does not force light; it defers to the stored mode.
    val dark = darkTheme || isAppInDarkTheme()

    // 主色。索引越界时回退默认，避免旧偏好脏数据崩溃。
    val themeColors = ThemeColor.entries
    // Index 0 is Dynamic, so saved values follow enum declaration order. Reordering or removing
    // entries changes what existing preferences select. A negative or too-large index yields
    // Dynamic.
    val preset = themeColors.getOrElse(Prefs.themeColor.intValue) { ThemeColor.Dynamic }
    val context = LocalContext.current

    val colorScheme = when {
        // Below API 31 the Dynamic preset falls through to seedScheme with its hue of 217, which
        // looks the same as Blue.
        preset.dynamic && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        else -> seedScheme(preset.hue, dark)
    }.let { scheme -> if (dark && Prefs.pureBlack.value) pureBlack(scheme) else scheme }

    // 跟随浅/深色同步状态栏与导航栏图标明暗；预览时跳过。
    val view = LocalView.current
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so bar icons update whenever dark
        // changes.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val controller = WindowCompat.getInsetsController(window, view)
                // Light appearance means dark icons, chosen when the theme is light.
                controller.isAppearanceLightStatusBars = !dark
                controller.isAppearanceLightNavigationBars = !dark
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
