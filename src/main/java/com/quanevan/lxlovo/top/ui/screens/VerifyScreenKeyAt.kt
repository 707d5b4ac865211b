package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.VerifyApplication

class VerifyScreenKeyAt(
    val key: Function1<Any, Any>,
    val items: List<VerifyApplication>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        // Throws IndexOutOfBoundsException when index falls outside 0 until items.size.
        return key.invoke(items[index])
    }
}
