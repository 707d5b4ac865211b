/*
 * Wraps a post and an id callback into a no-argument action that reports post.id when run.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

internal class PostClickAction(
    private val onPostClick: (Int) -> Unit,
    private val post: Post
) : () -> Unit {
    override fun invoke() {
        onPostClick(post.id)
    }
}
