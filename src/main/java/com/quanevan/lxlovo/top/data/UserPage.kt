/*
 * Everything a user's profile page shows, including the viewer's like status; comments and like
 * fields have defaults.
 */
package com.quanevan.lxlovo.top.data

data class UserPage(
    val user: User,
    val stats: UserStats,
    val posts: List<Post>,
    val comments: List<UserComment> = emptyList(),
    /** 操作人是否已点赞 */
    val liked: Boolean = false,
    /** 操作人剩余点赞次数，默认 -1 */
    val likeRemaining: Int = -1,
    /** 被查看用户累计获赞 */
    val likeTotal: Int = 0
)
