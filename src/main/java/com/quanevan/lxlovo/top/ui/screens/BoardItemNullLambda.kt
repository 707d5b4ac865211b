/*
 * Function object that returns null for every argument, whatever it is.
 */
package com.quanevan.lxlovo.top.ui.screens

internal object BoardItemNullLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
