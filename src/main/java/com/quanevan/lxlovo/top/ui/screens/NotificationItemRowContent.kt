/*
 * Builds the lazy-list item lambda for a notification list: each index picks its item and renders
 * NotificationRow with a remembered click action.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quanevan.lxlovo.top.data.NotificationItem

private fun NotificationItemRowContent(
    items: List<NotificationItem>,
    onPostClick: (Int) -> Unit,
    onMessageClick: (Int) -> Unit,
    selected: MutableState<NotificationItem?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onClick: () -> Unit = remember(item, onPostClick, onMessageClick) {
        NotificationItemClickAction(item, onPostClick, onMessageClick, selected)
    }

    NotificationRow(item = item, onClick = onClick)
}
