/*
 * Builds a lazy-list key for an index by passing it and its favorite to key.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.core.Favorite

class FavoritesItemKey(
    private val key: (Int, Favorite) -> Any,
    private val items: List<Favorite>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
