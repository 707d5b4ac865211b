/*
 * Adds one lazy-list item: a card holding a password-change form, whose content is drawn by a
 * private composable. Every field value, busy flag and feedback text lives in a MutableState owned
 * by the caller, so input survives recomposition and the caller can read or reset it. Each of the
 * two buttons sets its busy flag, clears the shared message and error, then launches either
 * sendPasswordCode or submitPasswordChange on the given scope. Those functions report back through
 * the same states.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Declared on LazyListScope so it can be called inside a LazyColumn builder. The states are
 * forwarded unchanged.
 */
fun LazyListScope.passwordCardItem(
    oldPasswordState: MutableState<String>,
    newPasswordState: MutableState<String>,
    confirmPasswordState: MutableState<String>,
    scope: CoroutineScope,
    api: ApiClient,
    passwordCodeState: MutableState<String>,
    passwordCodeBusyState: MutableState<Boolean>,
    passwordMessageState: MutableState<String>,
    passwordErrorState: MutableState<String>,
    passwordBusyState: MutableState<Boolean>
) {
    item {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
        ) {
            passwordCardContent(
                oldPasswordState,
                newPasswordState,
                confirmPasswordState,
                scope,
                api,
                passwordCodeState,
                passwordCodeBusyState,
                passwordMessageState,
                passwordErrorState,
                passwordBusyState
            )
        }
    }
}

/**
 * The password form: old, new and repeated password, an emailed code and the submit button. The
 * message and error states hold "" when there is nothing to show.
 */
@Composable
private fun passwordCardContent(
    oldPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    scope: CoroutineScope,
    api: ApiClient,
    passwordCode: MutableState<String>,
    passwordCodeBusy: MutableState<Boolean>,
    passwordMessage: MutableState<String>,
    passwordError: MutableState<String>,
    passwordBusy: MutableState<Boolean>
) {
    // Reading each state's value here subscribes this composable, so the form redraws whenever a
    // request function writes a result or flips a busy flag.
    Column(Modifier.padding(18.dp)) {
        Text("修改密码", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
        PasswordField(oldPassword.value, { oldPassword.value = it }, "旧密码")
        PasswordField(newPassword.value, { newPassword.value = it }, "新密码")
        PasswordField(confirmPassword.value, { confirmPassword.value = it }, "确认新密码")
        // The code field takes all spare width through weight(1f), so the send button keeps its
        // natural size. For example, typing "12a34 5" leaves "1234".
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only digits are kept, at most four of them.
            OutlinedTextField(passwordCode.value, { passwordCode.value = it.filter { c -> c.isDigit() }.take(4) }, Modifier.weight(1f), label = { Text("邮箱验证码") }, singleLine = true, shape = RoundedCornerShape(16.dp))
            Spacer(Modifier.width(8.dp))
            // Each request function clears its own busy flag; the flag is set here, before launching.
            TextButton(onClick = {
                if (!passwordCodeBusy.value) {
                    // The flag is set synchronously, before the coroutine starts, so a second tap
                    // in the same frame hits the guard and does not send a duplicate request.
                    passwordCodeBusy.value = true
                    // The message and error states are shared with the submit button, so clearing
                    // them hides feedback left by either earlier request.
                    passwordMessage.value = ""
                    passwordError.value = ""
                    scope.launch { sendPasswordCode(api, passwordMessage, passwordError, passwordCodeBusy) }
                }
            }, enabled = !passwordCodeBusy.value) { PasswordCodeButtonLabel(passwordCodeBusy) }
        }
        // A blank or whitespace-only string shows nothing. If both states hold text, the success
        // line is shown above the error line.
        passwordMessage.value.takeIf { it.isNotBlank() }?.let { SuccessText(it) }
        passwordError.value.takeIf { it.isNotBlank() }?.let { ErrorText(it) }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Button(onClick = {
                if (!passwordBusy.value) {
                    // Same guard pattern as the code button, but with its own busy flag, so a code
                    // request and a submit can run at the same time.
                    passwordBusy.value = true
                    passwordMessage.value = ""
                    passwordError.value = ""
                    // The MutableState objects themselves are passed, not their values, so
                    // submitPasswordChange reads and can reset the fields when it runs.
                    scope.launch { submitPasswordChange(api, oldPassword, newPassword, confirmPassword, passwordCode, passwordMessage, passwordError, passwordBusy) }
                }
            }, enabled = !passwordBusy.value) { ChangePasswordButtonLabel(passwordBusy) }
        }
    }
}
