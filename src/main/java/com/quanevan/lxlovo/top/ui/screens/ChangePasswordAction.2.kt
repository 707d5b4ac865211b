package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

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
        // Only reached after changePassword returns; if it throws, the typed values stay so the
        // user can retry.
        oldPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
        passwordCode.value = ""
    } catch (e: Exception) {
        // A null exception message falls back to fixed text.
        passwordError.value = e.message ?: "密码修改失败。"
    } finally {
        passwordBusy.value = false
    }
}
