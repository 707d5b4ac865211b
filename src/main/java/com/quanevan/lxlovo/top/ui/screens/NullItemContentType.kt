/*
 * Maps every item to a null content type, whatever the item is.
 */
package com.quanevan.lxlovo.top.ui.screens

private class NullItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
