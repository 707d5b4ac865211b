package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Post

// Click handler that opens the given post.
internal class PostClickAction(
    private val onPostClick: (Int) -> Unit,
    private val post: Post,
) : () -> Unit {
    override fun invoke() {
        // The post is fixed at construction, so a click always opens that post's id.
        onPostClick(post.id)
    }
}
