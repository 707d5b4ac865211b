package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PasswordDialogSubmitButton(
    onSubmit: (String, String, String, String) -> Unit,
    busy: MutableState<Boolean>,
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    code: MutableState<String>
) {
    Button(
        onClick = {
            busy.value = true
            onSubmit(
                oldPassword.value,
                newPassword.value,
                confirmPassword.value,
                code.value
            )
            busy.value = false
        },
        content = { Text("确定") }
    )
}
