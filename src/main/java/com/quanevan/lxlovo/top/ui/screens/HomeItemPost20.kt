/*
 * Renders the post at a given index as a PostCard and passes onUserClick through unchanged; each
 * instance is a composable (LazyItemScope, Int) function, the shape of a lazy list's per-index
 * item content.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.PostCard

class HomeItemPost20(
    private val items: List<Post>,
    private val onPostClick: (Int) -> Unit,
    private val onUserClick: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val post = items[index]
        PostCard(
            post = post,
            onClick = remember(onPostClick, post) {
                // Kept across recompositions until onPostClick or the post changes.
                PostClickAction(
                    onPostClick = onPostClick,
                    post = post,
                )
            },
            onUserClick = onUserClick,
        )
    }
}
