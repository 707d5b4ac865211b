/*
 * Shows the comment section heading with the post's comment count appended.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.Composable

import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.ui.SectionHeader

@Composable
internal fun PostDetailCommentHeader(item: Post) {
    SectionHeader("评论 ${item.commentCount}")
}
