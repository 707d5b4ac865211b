/*
 * Adapts a per-post content-type function to the index-based form by looking up items[index]
 * first.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

private class ProfileItemContentType(
    private val contentType: (Post) -> Any?,
    private val items: List<Post>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
