/*
 * Immutable message record in which createdAt may be null, while the content and read flag are
 * always required.
 */
package com.quanevan.lxlovo.top.data

data class MessageItem(
    val id: Int,
    val senderId: Int,
    val content: String,
    val isRead: Boolean,
    val createdAt: String?
)
