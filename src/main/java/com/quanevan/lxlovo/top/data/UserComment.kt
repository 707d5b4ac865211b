/*
 * One comment written by a user, with its post's id and title.
 */
package com.quanevan.lxlovo.top.data

data class UserComment(
    val id: Int,
    val content: String,
    val createdAt: String?,
    val postId: Int,
    val postTitle: String
)
