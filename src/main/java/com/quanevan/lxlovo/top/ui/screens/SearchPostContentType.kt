/*
 * Turns a per-post content-type function into an index-based one by reading items at that index
 * first.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

internal class SearchPostContentType(
    private val contentType: (Post) -> Any?,
    private val items: List<Post>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
