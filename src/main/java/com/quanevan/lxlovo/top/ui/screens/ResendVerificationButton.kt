/*
 * Shows a send button that asks the API to resend the verification email, and swaps it for a small
 * spinner while the request runs. The sendingVerify flag drives both: the click sets it before
 * launching the request in the caller's scope. A finally block clears it once the snackbar showing
 * the returned message or the error is done.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ResendVerificationButton(
    scope: CoroutineScope,
    api: ApiClient,
    sendingVerify: MutableState<Boolean>,
    snackbar: SnackbarHostState,
) {
    // While the flag is true the button is not shown, so a second click cannot start a parallel
    // request.
    if (sendingVerify.value) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    } else {
        TextButton(
            onClick = {
                sendingVerify.value = true
                scope.launch {
                    try {
                        val msg = api.resendVerification()
                        snackbar.showSnackbar(msg)
                    } catch (e: Exception) {
                        snackbar.showSnackbar(e.message ?: "发送失败")
                    } finally {
                        sendingVerify.value = false
                    }
                }
            },
        ) { Text("发送") }
    }
}
