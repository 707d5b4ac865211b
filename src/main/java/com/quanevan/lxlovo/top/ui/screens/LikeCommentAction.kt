/*
 * Builds the click handler for liking a comment. A signed-out user is sent to onRequireLogin;
 * otherwise the like is sent to the API in a coroutine, and the returned active flag and count are
 * written into the matching comment of the post held in postState.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LikeCommentAction(
    currentUser: User?,
    onRequireLogin: () -> Unit,
    scope: CoroutineScope,
    api: ApiClient,
    snackbar: SnackbarHostState,
    postState: MutableState<Post?>,
): (Comment) -> Unit {
    // remember keeps one lambda instance across recompositions until currentUser, onRequireLogin,
    // scope or api changes.
    val action: (Comment) -> Unit = remember(
        currentUser,
        onRequireLogin,
        scope,
        api,
    ) {
        { target ->
            if (currentUser == null) {
                onRequireLogin()
            } else {
                scope.launch {
                    try {
                        val result = api.likeComment(target.id)
                        // If the post has been cleared in the meantime, let yields null and
                        // postState stays null.
                        postState.value =
                            postState.value?.let { currentPost ->
                                currentPost.copy(
                                    commentList = updateComment(
                                        currentPost.commentList,
                                        target.id,
                                        result.active,
                                        result.count,
                                    )
                                )
                            }
                    } catch (e: Exception) {
                        // Any failure, including one with a null message, ends in a snackbar with
                        // fixed fallback text, and postState is left untouched.
                        snackbar.showSnackbar(e.message ?: "操作失败")
                    }
                }
                Unit
            }
        }
    }
    return action
}
