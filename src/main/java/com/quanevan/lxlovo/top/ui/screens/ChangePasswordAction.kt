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
            // The dialog closes only after the snackbar is dismissed, because showSnackbar
            // suspends until then.
            passwordOpen.value = false
        } catch (e: Exception) {
            // On failure the dialog stays open; an exception without a message falls back to a
            // fixed text.
            snackbar.showSnackbar(e.message ?: "修改失败")
        }
    }
}
