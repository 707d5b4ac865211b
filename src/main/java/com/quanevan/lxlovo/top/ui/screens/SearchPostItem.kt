/*
 * Draws one post search result by list index as a PostCard. The card's click is wrapped so that
 * this row's post reaches onPostClick, while user clicks pass straight through.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.PostCard

internal class SearchPostItem(
    private val items: List<Post>,
    private val onPostClick: (Post) -> Unit,
    private val onUserClick: (User) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        PostCard(
            post = post,
            onClick = { onPostClick(post) },
            onUserClick = { onUserClick(post.author) }
        )
    }
}
