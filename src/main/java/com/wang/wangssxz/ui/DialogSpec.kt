package com.wang.wangssxz.ui

/**
 * 通用对话框声明：
 *  - [positive] 为确定按钮文字（默认"确定"）；
 *  - [input] 为输入框规格，[onInput] 回传输入文本；
 *  - [items] 为列表项，[onItem] 回传点选索引，[selected] 为选中项。
 */
class DialogSpec(
    val title: String? = null,
    val message: String? = null,
    val positive: String = UiDialogDefaults.Confirm,
    val negative: String? = null,
    val neutral: String? = null,
    val cancelable: Boolean = true,
    val input: InputSpec? = null,
    val items: List<String>? = null,
    val selected: Int = 0,
    val onNegative: () -> Unit = {},
    val onNeutral: () -> Unit = {},
    val onInput: (String) -> Unit = {},
    val onItem: (Int) -> Unit = {},
    val onPositive: () -> Unit = {}
)
