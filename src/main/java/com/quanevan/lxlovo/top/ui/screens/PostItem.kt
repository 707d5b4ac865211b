/*
 * Draws the post at index in items as a PostCard, reporting its id on click and passing user
 * clicks through unchanged.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.PostCard

@Composable
fun LazyItemScope.PostItem(items: List<Post>, index: Int, onPostClick: (Int) -> Unit, onUserClick: (Int) -> Unit) {
    val p = items[index]
    PostCard(p, onClick = { onPostClick(p.id) }, onUserClick = onUserClick)
}
