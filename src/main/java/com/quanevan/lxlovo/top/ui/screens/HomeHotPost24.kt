/*
 * Renders the post at a given index as a hot-post row, passing onUserClick through unchanged; each
 * instance is a composable (LazyItemScope, Int) function, the shape of a lazy list's per-index
 * item content.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.Post

class HomeHotPost24(
    private val items: List<Post>,
    private val onPostClick: (Int) -> Unit,
    private val onUserClick: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val post = items[index]
        HotPostRow(
            post = post,
            onClick = remember(onPostClick, post) {
                // Built again only when onPostClick or the post changes between compositions.
                PostClickAction(
                    onPostClick = onPostClick,
                    post = post,
                )
            },
            onUserClick = onUserClick,
        )
    }
}
