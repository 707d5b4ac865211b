/*
 * Adapts a per-post key function to the index-based key lookup that lazy lists use.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

internal class SearchPostKey(
    private val key: (Post) -> Any,
    private val items: List<Post>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
