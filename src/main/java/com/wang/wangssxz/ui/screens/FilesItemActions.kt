package com.wang.wangssxz.ui.screens

import androidx.compose.runtime.MutableState
import com.wang.wangssxz.ui.FilesArgs
import com.wang.wangssxz.ui.UiHost

/** 离开多选：清空选中。 */
internal fun exitSelection(selecting: MutableState<Boolean>, selected: MutableState<Set<Int>>) {
    selecting.value = false
    selected.value = emptySet()
}

/** 长按文件：进入多选并选中它。 */
internal class FilesItemLongClick(
    private val item: BtItem,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        selecting.value = true
        selected.value = selected.value + item.index
    }
}

/** 点文件：多选时切换选中，否则打开操作菜单。 */
internal class FilesItemClick(
    private val checked: Boolean,
    private val item: BtItem,
    private val selecting: MutableState<Boolean>,
    private val selected: MutableState<Set<Int>>,
    private val sheetFor: MutableState<BtItem?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) selected.value = if (checked) selected.value - item.index else selected.value + item.index
        else sheetFor.value = item
    }
}

/** 视频行的播放按钮：在线播放。 */
internal class FilesVideoAction(
    private val ui: UiHost,
    private val args: FilesArgs,
    private val item: BtItem,
) : () -> Unit {
    override fun invoke() = startOnlinePlay(ui, args.path, item)
}
