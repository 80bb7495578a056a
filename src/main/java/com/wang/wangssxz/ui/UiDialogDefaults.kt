/*
 * Default dialog button labels; the loading dialog's cancel button uses Cancel.
 */
package com.wang.wangssxz.ui

/** 对话框按钮的默认文字。 */
object UiDialogDefaults {
    const val Confirm = "确定"
    const val Cancel = "取消"
}
