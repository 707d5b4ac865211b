package com.quanevan.lxlovo.top.data

/** 帖子（兼容列表 & 详情字段） */
data class Post(
    val id: Int,
    val title: String,
    val excerpt: String = "",
    val coverUrl: String = "",
    val boardId: Int = 0,
    val boardName: String = "",
    val boardColor: String = "#4F5BD5",
    val author: User = User(),
    val isPinned: Boolean = false,
    val isFeatured: Boolean = false,
    val isOfficial: Boolean = false,
    val views: Int = 0,
    val likes: Int = 0,
    val favorites: Int = 0,
    val commentCount: Int = 0,
    val aiStatus: String = "none",
    val aiReason: String = "",
    val status: String = "published",
    val createdAt: String? = null,
    val updatedAt: String? = null,
    // 详情页额外字段
    val contentHtml: String = "",
    val contentText: String = "",
    val liked: Boolean = false,
    val favorited: Boolean = false,
    val rewardTotal: Int = 0,
    val commentList: List<Comment> = emptyList(),
    val related: List<Post> = emptyList(),
    val canEdit: Boolean = false,
    val canPin: Boolean = false,
    val canFeature: Boolean = false,
    val canModerate: Boolean = false,
    // Featured and kept at the top; the detail menu offers "取消精华" for it too.
    val isFeaturedSticky: Boolean = false
)
