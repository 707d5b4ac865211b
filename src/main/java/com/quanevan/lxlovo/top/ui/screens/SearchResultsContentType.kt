package com.quanevan.lxlovo.top.ui.screens

// Maps a list index to the content type of the item at that index.
class SearchResultsContentType<T>(
    private val contentType: (T) -> Any?, private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the result may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
