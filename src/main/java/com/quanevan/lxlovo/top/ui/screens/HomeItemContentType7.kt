/*
 * Gives the content type of the item at an index through contentType.
 */
package com.quanevan.lxlovo.top.ui.screens

class HomeItemContentType7<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
