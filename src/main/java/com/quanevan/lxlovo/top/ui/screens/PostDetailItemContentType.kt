/*
 * Adapts a per-item contentType function into an index-based lookup over a list.
 */
package com.quanevan.lxlovo.top.ui.screens

private fun PostDetailItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
) =
    { index: Int ->
        contentType(items[index])
    }
