/*
 * Adapts a per-post key function to the index-based form, fetching items[index] before calling
 * key.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

private class ProfileItemKey(
    private val key: (Post) -> Any?,
    private val items: List<Post>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
