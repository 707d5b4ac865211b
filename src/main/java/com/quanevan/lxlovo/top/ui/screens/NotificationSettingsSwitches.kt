/*
 * Draws a section header followed by five labeled switches for comments and replies, mentions,
 * private messages, system messages and email. Each switch reads and writes one caller-owned
 * MutableState, so the caller sees every toggle at once and decides when to save.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NotificationSettingsSwitches(
    private val notifyComment: MutableState<Boolean>,
    private val notifyMention: MutableState<Boolean>,
    private val notifyMessage: MutableState<Boolean>,
    private val notifySystem: MutableState<Boolean>,
    private val notifyEmail: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Uses the same padding and style as the header in NotificationSettingsCardItem, so both
        // cards' section titles line up.
        Text(
            text = "站内提醒",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
        )
        // These change lambdas are not remembered, so each recomposition passes new instances.
        // Each one only assigns its state.
        SwitchItem(
            title = "评论与回复",
            checked = notifyComment.value,
            onCheckedChange = { notifyComment.value = it },
        )
        SwitchItem(
            title = "提到我",
            checked = notifyMention.value,
            onCheckedChange = { notifyMention.value = it },
        )
        SwitchItem(
            title = "私信",
            checked = notifyMessage.value,
            onCheckedChange = { notifyMessage.value = it },
        )
        SwitchItem(
            title = "系统消息",
            checked = notifySystem.value,
            onCheckedChange = { notifySystem.value = it },
        )
        SwitchItem(
            title = "邮件提醒",
            checked = notifyEmail.value,
            onCheckedChange = { notifyEmail.value = it },
        )
    }
}
