/*
 * Builds the reply handler for a comment. A signed-out user is sent to onRequireLogin; otherwise
 * the tapped comment is stored in replyToState as the reply target.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.Comment
import com.quanevan.lxlovo.top.data.User

@Composable
internal fun ReplyToCommentAction(
    currentUser: User?,
    onRequireLogin: () -> Unit,
    replyToState: MutableState<Comment?>,
): (Comment) -> Unit {
    val action: (Comment) -> Unit = remember(
        currentUser,
        onRequireLogin,
    ) {
        { target ->
            if (currentUser == null) {
                onRequireLogin()
            } else {
                // Storing a new comment replaces any earlier target, and nothing is sent from
                // here.
                replyToState.value = target
            }
        }
    }
    return action
}
