package com.quanevan.lxlovo.top.ui.screens

/**
 * Any item, null or not, is ignored and yields null.
 */
object HomeItemDefaultKey9 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
