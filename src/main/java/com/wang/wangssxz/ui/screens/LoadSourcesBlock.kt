/*
 * Loads every source concurrently, one async job per entry in the caller's scope, and returns the
 * results in the original list order.
 */
package com.wang.wangssxz.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class LoadSourcesBlock(
    private val sources: List<String>,
) {

    context(scope: CoroutineScope)
    suspend operator fun invoke(): List<SourceResult> =
        sources.map { source ->
            scope.async {
                loadSource(source)
            }
        }.awaitAll()

}
