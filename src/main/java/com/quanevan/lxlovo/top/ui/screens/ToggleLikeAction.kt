/*
 * Turns toggleLike into a () -> Unit click handler that forwards its six captured values on each
 * call. Because currentUser is fixed at construction, a login change needs a new instance.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

class ToggleLikeAction(
    private val currentUser: User?,
    private val onRequireLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val post: MutableState<Post?>,
    private val api: ApiClient,
    private val snackbar: SnackbarHostState
) : () -> Unit {

    override fun invoke() {
        toggleLike(
            currentUser,
            onRequireLogin,
            scope,
            post,
            api,
            snackbar
        )
    }
}
