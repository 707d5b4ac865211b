/*
 * Sends a password change built from the old password, new password, confirmation and code, in two
 * forms. The class reports through a snackbar and closes the dialog. The function writes the
 * outcome into message, error and busy states for the caller to display.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

private class ChangePasswordAction(
    private val snackbar: SnackbarHostState,
    private val api: ApiClient,
    private val oldPassword: String,
    private val newPassword: String,
    private val confirm: String,
    private val code: String,
    private val passwordOpen: MutableState<Boolean>
) {
    // 执行修改密码。
    suspend fun invoke() {
        try {
            val message = api.changePassword(oldPassword, newPassword, confirm, code)
            snackbar.showSnackbar(message)
            // This runs only after the suspending snackbar call returns, and only on success, so
            // on failure the dialog stays open.
            passwordOpen.value = false
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "修改失败")
        }
    }
}

// Submits the password change; on success the input fields are cleared, the busy flag is always reset.
internal suspend fun submitPasswordChange(
    api: ApiClient,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    passwordCode: MutableState<String>,
    passwordMessage: MutableState<String>,
    passwordError: MutableState<String>,
    passwordBusy: MutableState<Boolean>,
) {
    try {
        passwordMessage.value = api.changePassword(
            oldPassword.value,
            newPassword.value,
            confirmPassword.value,
            passwordCode.value,
        )
        // The inputs are cleared only after the API call returns without throwing. After a failure
        // they are kept for another try.
        oldPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        passwordCode.value = ""
    } catch (e: Exception) {
        passwordError.value = e.message ?: "密码修改失败。"
    } finally {
        passwordBusy.value = false
    }
}
