/*
 * Gives the key of the item at an index through key.
 */
package com.quanevan.lxlovo.top.ui.screens

class HomeItemKey2<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
