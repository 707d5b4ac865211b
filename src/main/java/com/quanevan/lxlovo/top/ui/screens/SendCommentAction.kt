/*
 * Bundles the inputs of sendComment into an object that is itself a () -> Unit, so it can be
 * handed straight to a send button. Each invoke forwards all ten values to sendComment in
 * constructor order. The MutableState fields are shared with the caller, so the screen reads any
 * change sendComment makes to them.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

/**
 * currentUser is captured here, so a new instance is needed after the login state changes.
 */
class SendCommentAction(
    private val currentUser: User?,
    private val onRequireLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val post: MutableState<Post?>,
    private val commentText: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val api: ApiClient,
    private val snackbar: SnackbarHostState,
    private val replyTo: MutableState<Comment?>,
    private val postId: Int
) : () -> Unit {

    override fun invoke() {
        sendComment(
            currentUser,
            onRequireLogin,
            scope,
            post,
            commentText,
            sending,
            api,
            snackbar,
            replyTo,
            postId
        )
    }
}
