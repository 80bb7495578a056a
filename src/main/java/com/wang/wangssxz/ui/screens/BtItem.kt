/*
 * Bundles an entry's name, index and size with a kind derived from the name once, at construction.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.core.FileKind
import com.wang.wangssxz.core.fileKind

internal class BtItem(val name: String, val index: Int, val size: Long) {
    val kind: FileKind = fileKind(name)
}
