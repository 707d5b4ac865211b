package com.quanevan.lxlovo.top.ui.screens

/**
 * Ignores its argument and always returns null, whatever is passed.
 */
internal object BoardItemNullLambda : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
