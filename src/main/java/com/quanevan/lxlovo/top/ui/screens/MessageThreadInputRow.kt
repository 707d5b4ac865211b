/*
 * Lays out the message composer: a rounded surface holding the input field, which stretches to
 * fill the row, followed by a send button. All state comes in as MutableState holders shared with
 * the caller. The input field and the send action therefore see the same text, sending flag,
 * thread data and error. Reading these holders during composition makes the row recompose when any
 * of them changes. The button is enabled only for non-blank text while no send is running, and it
 * shows a spinner instead of its icon while sending.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MessageThread

import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class MessageThreadInputRow(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val userId: Int,
    private val inputFocused: MutableState<Boolean>,
    private val text: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val data: MutableState<MessageThread?>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Navigation-bar and IME padding keep the row above the system bar and the on-screen
        // keyboard. Bottom alignment pins the button to the row's lower edge.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the surface all the width left after the spacer and the button.
            Surface(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(24.dp),
                color =
                    if (inputFocused.value) {
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f)
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHigh
                    },
            ) {
                MessageThreadInputField(
                    scope = scope,
                    api = api,
                    userId = userId,
                    text = text,
                    inputFocused = inputFocused,
                    sending = sending,
                    data = data,
                    error = error,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Whitespace-only text disables the button, as does a send already in flight, so
            // repeated taps cannot start overlapping sends.
            val canSend = text.value.isNotBlank() && !sending.value
            FilledIconButton(
                onClick = { send(scope, text, sending, api, userId, data, error) },
                modifier = Modifier.padding(bottom = 2.dp),
                enabled = canSend,
            ) {
                // The spinner stays in place of the send icon for as long as the sending flag is
                // true.
                if (sending.value) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Outlined.Send, "发送")
                }
            }
        }
    }
}
