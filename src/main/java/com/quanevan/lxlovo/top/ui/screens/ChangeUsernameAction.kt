/*
 * Submits a username change with the entered code, then reloads the current user. The reply or the
 * error text goes into states that the screen shows.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

// The caller marks the change as busy before launching; this only clears the flag.
internal suspend fun changeUsername(
    api: ApiClient,
    username: String,
    usernameCode: MutableState<String>,
    usernameMessage: MutableState<String>,
    onUserUpdated: (User) -> Unit,
    profile: MutableState<User?>,
    usernameError: MutableState<String>,
    usernameBusy: MutableState<Boolean>
) {
    try {
        usernameMessage.value = api.changeUsername(username, usernameCode.value)
        // If this refresh throws, its message also lands in usernameError, even though
        // usernameMessage already holds the success reply.
        refreshMe(api, onUserUpdated, profile)
    } catch (exception: Exception) {
        usernameError.value = exception.message ?: "用户名修改失败。"
    } finally {
        usernameBusy.value = false
    }
}
