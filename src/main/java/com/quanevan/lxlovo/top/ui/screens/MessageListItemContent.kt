/*
 * Draws one row of a lazy message list as a message bubble. It picks the sender's details by
 * comparing the message's sender id with the current user's id. The avatar and time flags are read
 * from shared state holders during composition, so changing them recomposes the row.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.MessageItem
import com.quanevan.lxlovo.top.data.MessageThread
import com.quanevan.lxlovo.top.data.User

@Suppress("FunctionName")
internal class MessageListItemContent(
    private val items: List<MessageItem>,
    private val currentUser: User,
    private val data: MutableState<MessageThread?>,
    private val showSelfAvatar: MutableState<Boolean>,
    private val showOtherAvatar: MutableState<Boolean>,
    private val showTime: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val msg = items[index]
        // A message is the user's own only when the ids match. Any other message takes its avatar
        // and name from the thread's other user.
        val isMe = msg.senderId == currentUser.id
        // For messages from others, data must already hold a thread. Its value is force-unwrapped,
        // so a null here throws.
        MessageBubble(
            message = msg,
            isFromMe = isMe,
            avatarUrl = if (isMe) currentUser.avatarUrl else data.value!!.user.avatarUrl,
            displayName = if (isMe) currentUser.username else data.value!!.user.username,
            showAvatar = if (isMe) showSelfAvatar.value else showOtherAvatar.value,
            showTime = showTime.value,
        )
    }
}
