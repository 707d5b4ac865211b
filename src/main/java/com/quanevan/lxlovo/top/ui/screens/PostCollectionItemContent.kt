/*
 * Renders one post of a list as a PostCard, binding the click callbacks to that post.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.PostCard

internal class PostCollectionItemContent(
    private val items: List<Post>,
    private val onPostClick: (Post) -> Unit,
    private val onUserClick: (Post) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val post = items[index]
        // Keyed on the callback and the post, so the same lambda survives recompositions until
        // either changes.
        val onClick: () -> Unit = remember(onPostClick, post) {
            { onPostClick(post) }
        }
        PostCard(
            post = post,
            onClick = onClick,
            onUserClick = { onUserClick(post) }
        )
    }
}
