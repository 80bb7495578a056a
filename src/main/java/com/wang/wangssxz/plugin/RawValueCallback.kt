/*
 * Bridges a WebView ValueCallback to a suspended coroutine, resuming it with the received string
 * only while it is still active.
 */
package com.wang.wangssxz.plugin

import android.webkit.ValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class RawValueCallback(val cont: CancellableContinuation<String>) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        if (cont.isActive) cont.resume(value)
    }
}
