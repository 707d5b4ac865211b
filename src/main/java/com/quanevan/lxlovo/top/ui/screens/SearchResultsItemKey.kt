package com.quanevan.lxlovo.top.ui.screens

// Maps a list index to the key of the item at that index.
class SearchResultsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        return key(item)
    }
}
