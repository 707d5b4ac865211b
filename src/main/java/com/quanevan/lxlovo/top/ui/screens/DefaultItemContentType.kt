/*
 * Returns null for any item, giving every item the same content type.
 */
package com.quanevan.lxlovo.top.ui.screens

internal object DefaultItemContentType : (Any?) -> Nothing? {

    override operator fun invoke(item: Any?): Nothing? = null
}
