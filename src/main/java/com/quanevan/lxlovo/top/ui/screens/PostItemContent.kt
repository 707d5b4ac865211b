/*
 * Renders one post row for a lazy list. The index picks a Post from items, and PostCard shows it
 * with click handling.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.PostCard

private class PostItemContent(
    private val items: List<Post>,
    private val onPostClick: (Post) -> Unit,
    private val onUserClick: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        PostCard(
            post = post,
            onClick = { onPostClick(post) },
            onUserClick = { onUserClick(post.author.username) },
        )
    }
}
