/*
 * Wraps a list of conversations with a separately supplied total unread number.
 */
package com.quanevan.lxlovo.top.data

data class ConversationPage(val items: List<Conversation>, val totalUnread: Int)
