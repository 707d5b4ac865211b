/*
 * Renders one related post, chosen from a list by index, as a card. Card taps go to onPostClick
 * and author taps go to onUserClick with the post's author.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.PostCard

@Composable
internal fun LazyItemScope.PostDetailPostItem(
        items: List<Post>,

        index: Int,

        onPostClick: (Int) -> Unit,

        onUserClick: (User) -> Unit
) {
    // index must lie in 0 until items.size, or items[index] throws.
    val post = items[index]
    PostCard(
            post = post,
            onClick = remember(onPostClick, post) { RelatedPostClick(onPostClick, post) },
            onUserClick = { onUserClick(post.author) }
    )
}
