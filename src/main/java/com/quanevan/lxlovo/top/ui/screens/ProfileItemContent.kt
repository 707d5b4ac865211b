/*
 * Renders one profile list row: it looks up the post at index in items and shows it as a PostCard
 * that forwards post clicks and author clicks to the given callbacks.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.PostCard

@Composable
private fun ProfileItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<Post>,
    onPostClick: (Post) -> Unit,
    onUserClick: (User) -> Unit
) {
    val p = items[index]
    // Keyed on the callback and the post, so recompositions reuse one click lambda while neither
    // changes.
    val onClick = remember(onPostClick, p) { {
        onPostClick(p)
    } }
    PostCard(post = p, onClick = onClick, onUserClick = { onUserClick(p.author) })
}
