/*
 * Maps an index to the key computed from that list item.
 */
package com.quanevan.lxlovo.top.ui.screens

private class AboutItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
