/*
 * Called as a plain function, it sets the shared list-visibility state to false.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.runtime.MutableState

/** Hides the sniffed-resource list. */
internal class HideSnifferList(
    private val showList: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showList.value = false
    }
}
