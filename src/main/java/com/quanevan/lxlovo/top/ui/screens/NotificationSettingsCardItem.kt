package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Lazy-list item that wraps the notification switches in a SettingsCard; the item scope is not
 * used.
 */
internal class NotificationSettingsCardItem(
    private val notifyComment: MutableState<Boolean>,
    private val notifyMention: MutableState<Boolean>,
    private val notifyMessage: MutableState<Boolean>,
    private val notifySystem: MutableState<Boolean>,
    private val notifyEmail: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        val notifyComment = notifyComment
        val notifyMention = notifyMention
        val notifyMessage = notifyMessage
        val notifySystem = notifySystem
        val notifyEmail = notifyEmail
        // A fresh switches wrapper is built on each composition, but it shares the same state
        // objects, so no toggle value is lost.
        SettingsCard(
            NotificationSettingsSwitches(
                notifyComment = notifyComment,
                notifyMention = notifyMention,
                notifyMessage = notifyMessage,
                notifySystem = notifySystem,
                notifyEmail = notifyEmail,
            )
        )
    }
}
