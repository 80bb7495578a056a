package com.wang.wangssxz.ui

import androidx.compose.ui.text.input.KeyboardType

/** 对话框内文输入规格。 */
class InputSpec(
    val hint: String = "",
    val prefill: String = "",
    val keyboard: KeyboardType = KeyboardType.Text,
    val allowEmpty: Boolean = false
)
