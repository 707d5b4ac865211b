/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.quanevan.lxlovo.top.ui.screens

private class AboutItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
