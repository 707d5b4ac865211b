/*
 * Renders a card of notification and badge preference switches inside a lazy list item, and saves
 * them when the user asks. Each switch reads and writes a MutableState passed in by the caller, so
 * the toggle values live outside this class and are shared with the rest of the screen. The save
 * button launches savePreferences in the caller's coroutine scope, handing it every state holder,
 * the api client, the snackbar and the update callback. A shared savingPreferences flag gates the
 * button: it is set before the launch and disables the button while true.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen's state holders by reference. profile, showFollowing and showFollowers are not
 * shown in the card but are forwarded to the save call.
 */
internal class AccountScreenPreferencesItem(
    private val notifyComment: MutableState<Boolean>,
    private val notifyMention: MutableState<Boolean>,
    private val notifyMessage: MutableState<Boolean>,
    private val notifySystem: MutableState<Boolean>,
    private val notifyEmail: MutableState<Boolean>,
    private val showBadge: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val onUserUpdated: (User) -> Unit,
    private val savingPreferences: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val profile: MutableState<User>,
    private val showFollowing: MutableState<Boolean>,
    private val showFollowers: MutableState<Boolean>,
) {
    /**
     * Called like a function from a lazy list item. Reading each .value here makes the card
     * recompose whenever that state changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Each switch writes its change straight back into its state. Nothing is sent to
                // the server until save is pressed.
                PreferenceSwitch("评论与回复", notifyComment.value) { notifyComment.value = it }
                PreferenceSwitch("提到我", notifyMention.value) { notifyMention.value = it }
                PreferenceSwitch("私信", notifyMessage.value) { notifyMessage.value = it }
                PreferenceSwitch("系统消息", notifySystem.value) { notifySystem.value = it }
                PreferenceSwitch("邮件提醒", notifyEmail.value) { notifyEmail.value = it }
                PreferenceSwitch("展示认证标识", showBadge.value) { showBadge.value = it }
                Row(horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                    // The early return catches a second tap that arrives before recomposition
                    // disables the button. For example, with two taps in one frame, the first sets
                    // the flag and launches, and the second returns without launching.
                    Button(
                        onClick = {
                            if (savingPreferences.value) return@Button
                            savingPreferences.value = true
                            scope.launch {
                                // Runs asynchronously, so the click handler returns right after
                                // the launch.
                                savePreferences(api, snackbar, profile, showBadge, notifyComment, notifyMention, notifyMessage, notifySystem, notifyEmail, showFollowing, showFollowers, onUserUpdated, savingPreferences)
                            }
                        },
                        enabled = !savingPreferences.value,
                    ) {
                        // SaveButtonContent picks the button's content from the same
                        // savingPreferences flag.
                        SaveButtonContent(savingPreferences)
                    }
                }
            }
        }
    }
}
