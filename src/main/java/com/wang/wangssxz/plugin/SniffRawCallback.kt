/*
 * Bridges a WebView ValueCallback to a coroutine, resuming it with the received value.
 */
package com.wang.wangssxz.plugin

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.Result

private class SniffRawCallback<T>(
    private val cont: CancellableContinuation<String>
) : ValueCallback<T> {
    @Suppress("UNCHECKED_CAST")
    override fun onReceiveValue(value: T) {
        // Skips continuations that are already cancelled or resumed.
        if (cont.isActive) cont.resumeWith(Result.success(value) as Result<String>)
    }
}
