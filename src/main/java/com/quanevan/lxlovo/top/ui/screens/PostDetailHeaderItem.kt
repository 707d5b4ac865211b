/*
 * Wraps PostHeader as a lazy list item and passes the post and its user-click and edit callbacks
 * through unchanged.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.quanevan.lxlovo.top.data.Post

class PostDetailHeaderItem(
    private val item: Post,
    private val onUserClick: (Int) -> Unit,
    private val onEdit: (Int) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PostHeader(item, onUserClick, onEdit)
    }
}
