/*
 * Sends a pin toggle for one comment, passes postId and postState to refreshPost, then shows a
 * snackbar whose text depends on the toggle's result.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post

// Toggles the pin state of a comment, reloads the post and reports the outcome.
internal class PinCommentAction(
    private val api: ApiClient,
    private val target: Comment,
    private val snackbar: SnackbarHostState,
    private val postId: Int,
    private val postState: MutableState<Post?>,
) {
    suspend operator fun invoke() {
        try {
            val pinned = api.pinComment(target.id)
            refreshPost(api, postId, postState)
            // pinComment's Boolean picks the message: true means the comment is now pinned, and
            // false that the pin was removed. If refresh throws, the catch shows the error
            // instead.
            snackbar.showSnackbar(if (pinned) "评论已置顶" else "已取消置顶")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "操作失败")
        }
    }
}
