/*
 * Process-wide snapshot state: composables that read either counter recompose whenever any code
 * writes it.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object HomeState {
    /**
     * Both counters start at zero.
     */
    var showDownloads by mutableIntStateOf(0)
    var downloadsPage by mutableIntStateOf(0)
}
