package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

// The caller marks the request as busy before launching; this only clears the flag.
internal suspend fun requestUsernameCode(
    api: ApiClient,
    usernameMessage: MutableState<String>,
    usernameError: MutableState<String>,
    usernameCodeBusy: MutableState<Boolean>
) {
    try {
        usernameMessage.value = api.requestUsernameCode()
    } catch (exception: Exception) {
        // A fixed fallback text is used when the exception carries no message.
        usernameError.value = exception.message ?: "验证码发送失败。"
    } finally {
        // Runs on success and failure alike, so the busy flag is always cleared.
        usernameCodeBusy.value = false
    }
}
