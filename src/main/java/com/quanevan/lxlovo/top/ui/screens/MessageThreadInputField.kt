/*
 * Renders the compose box for a message thread: a transparent, borderless multi-line text field
 * whose text and focus live in state owned by the caller. The keyboard's Send action passes that
 * text, together with the API client, user id, sending flag and thread and error holders, to send.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MessageThread

import kotlinx.coroutines.CoroutineScope


@Composable
internal fun MessageThreadInputField(
    scope: CoroutineScope,
    api: ApiClient,
    userId: Int,
    text: MutableState<String>,
    inputFocused: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    data: MutableState<MessageThread?>,
    error: MutableState<String?>,
) {
    // Longer edits, pasted text included, are cut to their first 1000 characters rather than
    // rejected. The field wraps and grows to 4 lines, then scrolls. Only the keyboard Send key
    // starts a send here, since this field has no button.
    TextField(
        value = text.value,
        // Input is capped at 1000 characters.
        onValueChange = { text.value = it.take(1000) },
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { inputFocused.value = it.isFocused },
        placeholder = { Text("发消息") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { send(scope, text, sending, api, userId, data, error) }),
        singleLine = false,
        maxLines = 4,
        colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, disabledContainerColor = Color.Transparent, focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent, disabledIndicatorColor = Color.Transparent),
    )
}
