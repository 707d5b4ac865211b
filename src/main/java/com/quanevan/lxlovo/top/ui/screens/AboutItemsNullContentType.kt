/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.quanevan.lxlovo.top.ui.screens

internal object AboutItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
