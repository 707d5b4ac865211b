/*
 * Changes the account email through the API and passes the returned user to applyUser with the
 * callback and profile state. It then reports the result in a snackbar and closes the email
 * dialog.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

private class ChangeEmailAction(
    private val api: ApiClient,
    private val email: String,
    private val password: String,
    private val snackbar: SnackbarHostState,
    private val onUserUpdated: (User) -> Unit,
    private val profile: MutableState<User>,
    private val emailOpen: MutableState<Boolean>
) {
    // 执行修改邮箱。
    suspend fun invoke() {
        try {
            val (msg, updated) = api.changeEmail(email, password)
            applyUser(onUserUpdated, profile, updated)
            // showSnackbar suspends until the snackbar is dismissed, so the dialog closes only
            // after that.
            snackbar.showSnackbar(msg)
            emailOpen.value = false
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "更换失败")
        }
    }
}
