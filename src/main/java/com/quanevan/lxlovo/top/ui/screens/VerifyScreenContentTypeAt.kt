/*
 * Adapts a per-item contentType lambda to an index lookup over items.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.VerifyApplication

class VerifyScreenContentTypeAt(
    val contentType: (Any) -> Any?,
    val items: List<VerifyApplication>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        return contentType(items[index])
    }
}
