/*
 * Immutable notification record. If title, content, postId or actorId are not given, they default
 * to empty strings, null or zero. The message, link and actorAvatarUrl fields must always be
 * supplied.
 */
package com.quanevan.lxlovo.top.data

data class NotificationItem(
    val id: Int,
    val type: String,
    val title: String = "",
    val content: String = "",
    val message: String,
    val link: String,
    val postId: Int? = null,
    val isRead: Boolean,
    val createdAt: String?,
    val actorName: String?,
    val actorAvatarUrl: String,
    val actorId: Int = 0
)
