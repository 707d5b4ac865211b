/*
 * Summarizes a conversation: user, last message, its sender id, nullable time and unread count.
 */
package com.quanevan.lxlovo.top.data

data class Conversation(val user: User, val lastMessage: String, val lastSenderId: Int, val lastTime: String?, val unread: Int)
