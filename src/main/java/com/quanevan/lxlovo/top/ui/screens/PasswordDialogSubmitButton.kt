/*
 * Renders the password dialog's confirm button, which passes the four field values to onSubmit and
 * tracks the returned Job through a shared busy flag.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

@Composable
private fun PasswordDialogSubmitButton(
    onSubmit: (String, String, String, String) -> Job,
    busy: MutableState<Boolean>,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    code: MutableState<String>
) {
    // The button is disabled while busy, so a second submission cannot start. invokeOnCompletion
    // clears the flag whether the job finishes normally, fails or is cancelled.
    Button(
        enabled = !busy.value,
        onClick = {
            busy.value = true
            onSubmit(
                oldPassword.value,
                newPassword.value,
                confirmPassword.value,
                code.value
            ).invokeOnCompletion { busy.value = false }
        },
        content = { Text("确定") }
    )
}
