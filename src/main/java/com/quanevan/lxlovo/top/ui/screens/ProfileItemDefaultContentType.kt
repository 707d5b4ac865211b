/*
 * Gives every item the same null content type, whatever it is.
 */
package com.quanevan.lxlovo.top.ui.screens

private object ProfileItemDefaultContentType : (Any?) -> Nothing? {
    // 默认不区分内容类型，始终返回 null
    override fun invoke(item: Any?): Nothing? = null
}
