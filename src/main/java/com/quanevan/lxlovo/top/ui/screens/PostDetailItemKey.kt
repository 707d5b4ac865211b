/*
 * Adapts a per-item key function into an index-based lookup over a list.
 */
package com.quanevan.lxlovo.top.ui.screens

private fun PostDetailItemKey(
    key: (Any?) -> Any?,
    items: List<Any?>,
) =
    { index: Int ->
        key(items[index])
    }
