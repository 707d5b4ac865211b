/*
 * A user's counts of posts, comments, favorites and likes, each defaulting to zero.
 */
package com.quanevan.lxlovo.top.data

data class UserStats(
    val posts: Int = 0,
    val comments: Int = 0,
    val favorites: Int = 0,
    /** 累计获赞数 */
    val likes: Int = 0
)
