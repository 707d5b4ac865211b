package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

private suspend fun requestPasswordCode(
    onMessage: (String) -> Unit,
    api: ApiClient,
    sendingCode: MutableState<Boolean>
) {
    try {
        val message = api.requestPasswordCode()
        onMessage(message)
    } catch (e: Exception) {
        onMessage(e.message ?: "验证码发送失败")
    } finally {
        // Cleared in finally so the send-code control recovers whether the request succeeded or
        // threw.
        sendingCode.value = false
    }
}
