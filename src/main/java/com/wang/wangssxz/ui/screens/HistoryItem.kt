/*
 * Holds a file together with a hash and a time, both kept as plain strings.
 */
package com.wang.wangssxz.ui.screens

import java.io.File

internal class HistoryItem(val file: File, val hash: String, val time: String)
