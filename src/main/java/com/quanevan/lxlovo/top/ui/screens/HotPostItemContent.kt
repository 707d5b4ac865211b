/*
 * Adds one row item for each hot post to a lazy list.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.quanevan.lxlovo.top.data.Post

fun LazyListScope.hotPostItems(
    items: List<Post>,
    onPostClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit
) = items(items, key = { it.id }) { post ->
    HotPostRow(
        post = post,
        onClick = { onPostClick(post.id) },
        onUserClick = onUserClick
    )
}
