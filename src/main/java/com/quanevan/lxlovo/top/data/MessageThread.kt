/*
 * Immutable pairing of one User with a list of MessageItem values.
 */
package com.quanevan.lxlovo.top.data

data class MessageThread(
    val user: User,
    val items: List<MessageItem>
)
