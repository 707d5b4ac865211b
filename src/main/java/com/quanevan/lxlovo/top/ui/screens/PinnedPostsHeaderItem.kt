/*
 * Adds one header item whose action calls back to show all pinned posts.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.quanevan.lxlovo.top.ui.SectionHeader

/**
 * Header with an action.
 */
fun LazyListScope.pinnedPostsHeaderItem(onViewAllPosts: () -> Unit) = item {
    SectionHeader(title = "置顶", actionText = "全部", onAction = onViewAllPosts)
}
