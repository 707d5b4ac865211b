/*
 * Renders and drives the username-change form: a title, a name field, a verification-code row with
 * a send button, status texts and a save button. Every piece of state is a caller-owned
 * MutableState passed down, so these composables hold nothing themselves and recompose when the
 * caller's values change. Sending a code and saving the name each launch a coroutine in the given
 * scope, guarded by its own busy flag, so both can run at the same time. Both actions write to the
 * same message and error slots, and each clears both before it starts its request.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
import com.quanevan.lxlovo.top.data.User

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ProfileEditUsernameContent(
    profile: MutableState<User>,
    username: MutableState<String>,
    usernameCode: MutableState<String>,
    usernameBusy: MutableState<Boolean>,
    usernameCodeBusy: MutableState<Boolean>,
    usernameMessage: MutableState<String?>,
    usernameError: MutableState<String?>,
    api: ApiClient,
    scope: CoroutineScope,
    onUserUpdated: (User) -> Unit,
) {
    // The children are stacked top to bottom: title, name input, code row, hint, then any message
    // or error, and the save row last.
    Column(Modifier.padding(18.dp)) {
        buildUsernameTitle()
        Spacer(Modifier.height(10.dp))

        buildUsernameInput(username)
        Spacer(Modifier.height(8.dp))

        buildCodeRow(usernameCode, usernameCodeBusy, usernameMessage, usernameError, api, scope)
        Spacer(Modifier.height(4.dp))

        Text("修改用户名需要邮箱验证码；若站点关闭了验证，可留空直接提交。", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)

        // The message and the error are separate slots, so both can show at once. A failed length
        // check in submitUsernameChange sets the error but leaves an earlier message in place.
        usernameMessage.value?.let { message ->
            Spacer(Modifier.height(6.dp))
            Text(message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        usernameError.value?.let { error ->
            Spacer(Modifier.height(6.dp))
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(10.dp))
        buildSubmitRow(profile, username, usernameCode, usernameBusy, usernameMessage, usernameError, api, scope, onUserUpdated)
    }
}

@Composable
private fun buildUsernameTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Person, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text("用户名", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

@Composable
private fun buildUsernameInput(username: MutableState<String>) {
    // Input is cut to its first 24 characters, so pasting 30 characters keeps 24. Whitespace is
    // not trimmed here; submitUsernameChange trims it.
    OutlinedTextField(username.value, { username.value = it.take(24) }, Modifier.fillMaxWidth(), label = { usernameLabelLambda() }, singleLine = true, shape = RoundedCornerShape(16.dp))
}

@Composable
private fun buildCodeRow(
    usernameCode: MutableState<String>,
    usernameCodeBusy: MutableState<Boolean>,
    usernameMessage: MutableState<String?>,
    usernameError: MutableState<String?>,
    api: ApiClient,
    scope: CoroutineScope,
) {
    // The code field takes the width the send button leaves. Typing or pasting "a1b2c3d4" becomes
    // "1234".
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only digits are kept, at most four of them.
        OutlinedTextField(usernameCode.value, { usernameCode.value = it.filter { c -> c.isDigit() }.take(4) }, Modifier.weight(1f), label = { verifyCodeLabelLambda() }, placeholder = { verifyCodePromptLambda() }, singleLine = true, shape = RoundedCornerShape(16.dp))
        Spacer(Modifier.width(8.dp))
        // The button is disabled while a send is in flight, and its label switches to the sending
        // text for that time.
        TextButton(
            { sendUsernameCode(scope, api, usernameCodeBusy, usernameMessage, usernameError) },
            enabled = !usernameCodeBusy.value,
        ) {
            Text(if (usernameCodeBusy.value) "发送中…" else "发送验证码")
        }
    }
}

private fun sendUsernameCode(
    scope: CoroutineScope,
    api: ApiClient,
    usernameCodeBusy: MutableState<Boolean>,
    usernameMessage: MutableState<String?>,
    usernameError: MutableState<String?>,
) {
    // This repeats the enabled check, so a click that arrives before recomposition has disabled
    // the button does not start a second request.
    if (usernameCodeBusy.value) return
    usernameCodeBusy.value = true
    usernameMessage.value = null
    usernameError.value = null
    // CancellationException is rethrown so that cancelling the scope ends the coroutine instead of
    // being shown as an error. The finally block clears the busy flag on success, failure or
    // cancellation.
    scope.launch {
        try {
            api.requestUsernameCode()
            usernameMessage.value = "验证码已发送，请检查邮箱。"
        } catch (e: CancellationException) { throw e }
        catch (t: Throwable) { usernameError.value = t.message ?: "验证码发送失败，请稍后再试。" }
        finally { usernameCodeBusy.value = false }
    }
}

@Composable
private fun buildSubmitRow(
    profile: MutableState<User>,
    username: MutableState<String>,
    usernameCode: MutableState<String>,
    usernameBusy: MutableState<Boolean>,
    usernameMessage: MutableState<String?>,
    usernameError: MutableState<String?>,
    api: ApiClient,
    scope: CoroutineScope,
    onUserUpdated: (User) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Button(
            { submitUsernameChange(profile, username, usernameCode, usernameBusy, usernameMessage, usernameError, api, scope, onUserUpdated) },
            enabled = !usernameBusy.value,
        ) {
            Text(if (usernameBusy.value) "保存中…" else "保存用户名")
        }
    }
}

private fun submitUsernameChange(
    profile: MutableState<User>,
    username: MutableState<String>,
    usernameCode: MutableState<String>,
    usernameBusy: MutableState<Boolean>,
    usernameMessage: MutableState<String?>,
    usernameError: MutableState<String?>,
    api: ApiClient,
    scope: CoroutineScope,
    onUserUpdated: (User) -> Unit,
) {
    // Validation runs before the busy flag is set. For example, " a " trims to "a", which has
    // length 1, so only the error is set and no request is made.
    if (usernameBusy.value) return
    val name = username.value.trim()
    if (name.length < 2) { usernameError.value = "用户名至少需要 2 个字符。"; return }
    usernameBusy.value = true
    usernameMessage.value = null
    usernameError.value = null
    scope.launch {
        try {
            // A blank code is sent blank, so "  " and "" are the same. This lets the save go through
            // without a code, as the hint text describes. The change answers with a message only,
            // so the updated user is fetched after it.
            api.changeUsername(name, usernameCode.value.trim())
            val updated = api.me().user
            // On success the code field is cleared and the local profile is updated before
            // onUserUpdated runs, so the callback sees the form already in sync.
            usernameCode.value = ""
            usernameMessage.value = "用户名已更新。"
            profile.value = updated
            onUserUpdated(updated)
        } catch (e: CancellationException) { throw e }
        catch (t: Throwable) { usernameError.value = t.message ?: "用户名修改失败，请稍后再试。" }
        finally { usernameBusy.value = false }
    }
}

/**
 * These small composables supply the label and placeholder texts passed as slot lambdas to the two
 * text fields.
 */
@Composable private fun usernameLabelLambda() { Text("用户名") }
@Composable private fun verifyCodeLabelLambda() { Text("邮箱验证码") }
@Composable private fun verifyCodePromptLambda() { Text("验证码（选填）") }
