/*
 * Fixed string constants naming the app's routes, kept in one object so each route key is spelled
 * in a single place.
 */
package com.wang.wangssxz.ui

object Routes {
    const val MAIN = "main"
    const val FAVORITES = "favorites"
    const val HISTORY = "history"
    const val APPEARANCE = "appearance"
    const val CREATE = "create"
    const val PLUGIN_STORE = "plugin_store"
    const val PLUGIN = "plugin"
    const val PLUGIN_LOGIN = "plugin_login"
    const val SNIFFER = "sniffer"
    const val FILES = "files"
    const val IMAGE = "image"
    const val AUDIO = "audio"
}
