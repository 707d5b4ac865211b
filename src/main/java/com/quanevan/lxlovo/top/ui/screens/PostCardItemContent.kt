/*
 * Adds one card item for each post to a lazy list, the card counterpart of the hot-post rows.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.PostCard

fun LazyListScope.postCardItems(
    items: List<Post>,
    onPostClick: (Int) -> Unit,
    onUserClick: ((Int) -> Unit)
) = items(items, key = { it.id }) { post ->
    PostCard(
        post = post,
        onClick = { onPostClick(post.id) },
        onUserClick = onUserClick
    )
}
