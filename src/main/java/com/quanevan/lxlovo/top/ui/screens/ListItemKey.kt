/*
 * Returns the key function's result for items[index], the item at that index.
 */
package com.quanevan.lxlovo.top.ui.screens

private class ListItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
