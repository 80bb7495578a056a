/*
 * Gives every favorite row a null content type, one shared type.
 */
package com.wang.wangssxz.ui.screens

import com.wang.wangssxz.core.Favorite

class FavoritesItemContentType(private val items: List<Favorite>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
