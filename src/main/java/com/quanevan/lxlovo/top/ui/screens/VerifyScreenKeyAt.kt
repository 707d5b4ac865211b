/*
 * Adapts a per-item key lambda to an index lookup over items, and an index out of range throws.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.VerifyApplication

class VerifyScreenKeyAt(
    val key: (Any) -> Any,
    val items: List<VerifyApplication>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
