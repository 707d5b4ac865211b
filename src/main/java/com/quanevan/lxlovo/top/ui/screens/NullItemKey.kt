/*
 * Maps every item to a null key, whatever the item is.
 */
package com.quanevan.lxlovo.top.ui.screens

private class NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
