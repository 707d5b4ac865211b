package com.quanevan.lxlovo.top.data

/** 评论（含 replies 二级） */
data class Comment(
    val id: Int,
    val postId: Int,
    val parentId: Int? = null,
    val content: String,
    val isPinned: Boolean = false,
    val likes: Int = 0,
    val liked: Boolean = false,
    val createdAt: String? = null,

    // 服务器会返回，判断楼对谁的「回复 @xxx」
    val replyToUserId: Int? = null,
    val replyToUsername: String? = null,

    val user: User = User(),
    val replies: List<Comment> = emptyList()
)
