/*
 * Requests a password-change verification code in two variants: one passes the result or error
 * text to a callback, and the other writes it into separate message and error states.
 */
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
        // Cleared in finally so that the sending spinner stops even when the request fails.
        sendingCode.value = false
    }
}

// Requests a verification code for the password change; always clears the busy flag.
internal suspend fun sendPasswordCode(
    api: ApiClient,
    passwordMessage: MutableState<String>,
    passwordError: MutableState<String>,
    passwordCodeBusy: MutableState<Boolean>,
) {
    try {
        passwordMessage.value = api.requestPasswordCode()
    } catch (e: Exception) {
        passwordError.value = e.message ?: "验证码发送失败。"
    } finally {
        passwordCodeBusy.value = false
    }
}
