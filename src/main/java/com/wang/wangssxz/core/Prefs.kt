/*
 * Stores settings in one private SharedPreferences file and mirrors the theme settings into
 * Compose state, so UI that reads them recomposes when they change. init must run before anything
 * else, because every member goes through sp. The generic put overloads bump version. The theme
 * setters write their state and the file directly and leave version unchanged.
 */
package com.wang.wangssxz.core

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** 设置读写 + 响应式主题状态。设置存在 SharedPreferences 的一个文件里。 */
object Prefs {
    /**
     * Set only by init; any access before init throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferences
        private set

    /** 主题模式。 */
    val themeMode: MutableIntState = mutableIntStateOf(0)
    /** 主题色下标。 */
    val themeColor: MutableIntState = mutableIntStateOf(0)
    /** 是否用纯黑背景。 */
    val pureBlack: MutableState<Boolean> = mutableStateOf(false)
    /** 偏好版本号：任何 put 都自增。 */
    val version: MutableIntState = mutableIntStateOf(0)

    fun init(context: Context) {
        sp = context.getSharedPreferences("time", Context.MODE_PRIVATE)
        themeMode.intValue = sp.getInt("ui_theme_mode", 0)
        themeColor.intValue = sp.getInt("ui_theme_color", 0)
        pureBlack.value = sp.getBoolean("ui_pure_black", false)
    }

    fun str(key: String, def: String): String = sp.getString(key, def) ?: def
    fun int(key: String, def: Int): Int = sp.getInt(key, def)
    fun long(key: String, def: Long): Long = sp.getLong(key, def)

    /**
     * apply queues the write asynchronously, and version rises by one on every put, even when the
     * value is unchanged.
     */
    fun put(key: String, value: String) { sp.edit().putString(key, value).apply(); version.intValue++ }
    fun put(key: String, value: Int) { sp.edit().putInt(key, value).apply(); version.intValue++ }
    fun put(key: String, value: Long) { sp.edit().putLong(key, value).apply(); version.intValue++ }

    /** k/g 开关读写。 */
    fun on(key: String, def: Boolean = true): Boolean = str(key, if (def) "k" else "g") == "k"
    /**
     * Stored as "k" or "g"; on reads any other stored text as off, and a missing key as def, so
     * on(x) with no entry gives true.
     */
    fun setOn(key: String, value: Boolean) = put(key, if (value) "k" else "g")

    /** 主题设置：写盘并刷新响应式状态。 */
    fun setThemeMode(mode: Int) { themeMode.intValue = mode; sp.edit().putInt("ui_theme_mode", mode).apply() }
    fun setThemeColor(index: Int) { themeColor.intValue = index; sp.edit().putInt("ui_theme_color", index).apply() }
    fun setPureBlack(value: Boolean) { pureBlack.value = value; sp.edit().putBoolean("ui_pure_black", value).apply() }

    /** 下载并发数，默认 4。 */
    val maxTasks: Int get() = int("maxnu", 4)
}
