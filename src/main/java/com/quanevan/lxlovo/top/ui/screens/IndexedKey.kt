/*
 * Maps a list index to the key of the post at that index.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

private class IndexedKey(private val key: (Post) -> Any, private val items: List<Post>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
