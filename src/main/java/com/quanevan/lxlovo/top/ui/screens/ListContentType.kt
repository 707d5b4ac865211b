/*
 * Maps a row index to its item's content type, which may be null.
 */
package com.quanevan.lxlovo.top.ui.screens

private class ListContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
