package com.wang.wangssxz.ui.screens

/** LazyColumn contentType lambda for the sniffed list (no content type). */
internal class SnifferItemType(private val items: List<Sniffed>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i.
        items[i]
        // Null puts every row under one content type.
        return null
    }
}
