/*
 * Click handler for one notification: an item with content text becomes the selected item,
 * otherwise a post id or message user id is routed to its callback.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.NotificationItem

internal class NotificationItemClickAction(
    private val item: NotificationItem,
    private val onPostClick: (Int) -> Unit,
    private val onMessageClick: (Int) -> Unit,
    private val selected: MutableState<NotificationItem?>,
) : () -> Unit {
    override fun invoke() {
        if (item.content.isNotBlank()) {
            selected.value = item
        } else {
            // The postId field wins; otherwise the link's id query value is used, e.g. "?id=42"
            // gives 42.
            val postId = item.postId ?: Regex("[?&]id=(\\d+)").find(item.link)?.groupValues?.getOrNull(1)?.toIntOrNull()
            val messageUserId = Regex("[?&]with=(\\d+)").find(item.link)?.groupValues?.getOrNull(1)?.toIntOrNull()
            // Post ids take priority over message ids; with neither, the click does nothing.
            when {
                postId != null -> onPostClick(postId)
                messageUserId != null -> onMessageClick(messageUserId)
            }
        }
    }
}
