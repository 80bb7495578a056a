package com.wang.wangssxz.ui.screens

/** LazyColumn key lambda for the sniffed list. */
internal class SnifferItemKey(private val key: (Int, Sniffed) -> Any, private val items: List<Sniffed>) : (Int) -> Any {
    /**
     * i must be a valid index into items.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
