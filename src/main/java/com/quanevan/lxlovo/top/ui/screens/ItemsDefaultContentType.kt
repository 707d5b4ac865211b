/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.quanevan.lxlovo.top.ui.screens

private object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
