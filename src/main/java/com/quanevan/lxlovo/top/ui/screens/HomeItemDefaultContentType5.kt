/*
 * Returns null as the content type for every item it gets.
 */
package com.quanevan.lxlovo.top.ui.screens

object HomeItemDefaultContentType5 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
