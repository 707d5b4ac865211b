/*
 * Converts a per-post content-type function into one taking an index into items.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

private class IndexedContentType(private val contentType: (Post) -> Any?, private val items: List<Post>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
