/*
 * Deletes one comment through the API, passes postId and postState to refreshPost, then shows a
 * success snackbar, all inside one suspend call.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post

// Deletes a comment, reloads the post and reports the outcome.
internal class DeleteCommentAction(
    private val api: ApiClient,
    private val target: Comment,
    private val snackbar: SnackbarHostState,
    private val postId: Int,
    private val postState: MutableState<Post?>,
) {
    suspend operator fun invoke() {
        try {
            api.deleteComment(target.id)
            // Runs only after deleteComment returns. If either call throws, the catch shows the
            // exception's message, or the fallback text when it is null.
            refreshPost(api, postId, postState)
            snackbar.showSnackbar("评论已删除")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "操作失败")
        }
    }
}
