package com.wang.wangssxz.plugin

/** Raised when a plugin call fails, carrying its message. */
class PluginException(message: String) : Exception(message)
