/*
 * Content-type lambda that returns null for any value and ignores its argument.
 */
package com.quanevan.lxlovo.top.ui.screens

object VerifyScreenDefaultContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }

}
