/*
 * Renders one comment of a lazy list as a thread and wires each user action (reply, submit,
 * delete, report, like, pin) to a handler. Every handler is built from the current user, the login
 * callback, the coroutine scope and the API client. The caller passes the whole list and an index,
 * so the item looks up its own comment. The shared MutableStates (replyToState, postState,
 * reportCommentState) are handed to the handlers, so their effects reach state the enclosing
 * screen also holds. Root moderation rights come from the post's canModerate flag, not from the
 * comment.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PostDetailCommentItem(
        items: List<Comment>,

        index: Int,

        currentUser: User?,

        item: Post,

        onUserClick: (User) -> Unit,

        onRequireLogin: () -> Unit,

        scope: CoroutineScope,

        api: ApiClient,

        postId: Int,

        replyToState: MutableState<Comment?>,

        snackbar: SnackbarHostState,

        postState: MutableState<Post?>,

        reportCommentState: MutableState<Comment?>
) {
    // index must lie in 0 until items.size, or items[index] throws.
    val comment = items[index]
    // currentUserId is null when nobody is signed in, because currentUser?.id short-circuits.
    CommentThread(
            comment = comment,
            currentUserId = currentUser?.id,
            canModerateRoot = item.canModerate,
            onUserClick = onUserClick,
            // Remembered per item inside ReplyToCommentAction; a new reply callback is built only
            // when currentUser or onRequireLogin changes.
            onReply = ReplyToCommentAction(
                    currentUser = currentUser,
                    onRequireLogin = onRequireLogin,
                    replyToState = replyToState
            ),
            onSubmitComment = remember(currentUser, onRequireLogin, scope, api) {
                // Rebuilt only when currentUser, onRequireLogin, scope or api changes. snackbar
                // and postState are not keys, so the handler keeps the instances seen when it was
                // last built.
                submitCommentAction(
                        currentUser = currentUser,
                        onRequireLogin = onRequireLogin,
                        scope = scope,
                        api = api,
                        snackbar = snackbar,
                        post = postState
                )
            },
            onDeleteComment = remember(currentUser, onRequireLogin, scope, api, postId) {
                // postId is also a key here, so each different post gets its own delete handler.
                DeleteCommentHandler(
                        currentUser = currentUser,
                        onRequireLogin = onRequireLogin,
                        scope = scope,
                        api = api,
                        snackbar = snackbar,
                        postId = postId,
                        postState = postState
                )
            },
            onReportComment = remember(currentUser, onRequireLogin, scope, api, postId) {
                // reportCommentState, like snackbar and postState, is not a key and is captured
                // when the handler is built.
                reportCommentAction(
                        currentUser = currentUser,
                        onRequireLogin = onRequireLogin,
                        scope = scope,
                        api = api,
                        snackbar = snackbar,
                        postId = postId,
                        post = postState,
                        reportTarget = reportCommentState
                )
            },
            onLikeComment = LikeCommentAction(currentUser, onRequireLogin, scope, api, snackbar, postState),
            onPinComment = remember(currentUser, onRequireLogin, scope, api, postId) {
                // Arguments are positional, so their order must match the handler's parameter
                // list. The keys are the same as for delete.
                PinCommentHandler(currentUser, onRequireLogin, scope, api, snackbar, postId, postState)
            }
    )
}
