/*
 * Turns a comment tap into a pin toggle. As a (Comment) -> Unit it can be passed straight to UI
 * code. Each call either asks for login or starts a PinCommentAction in the given scope.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PinCommentHandler(
    private val currentUser: User?,
    private val onRequireLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val snackbar: SnackbarHostState,
    private val postId: Int,
    private val postState: MutableState<Post?>,
) : (Comment) -> Unit {
    override fun invoke(target: Comment) {
        // currentUser is captured when the handler is built, so a null user only triggers
        // onRequireLogin.
        if (currentUser == null) {
            onRequireLogin()
        } else {
            // The call returns immediately, and the toggle and snackbar run later in scope.
            scope.launch { PinCommentAction(api, target, snackbar, postId, postState).invoke() }
        }
    }
}
