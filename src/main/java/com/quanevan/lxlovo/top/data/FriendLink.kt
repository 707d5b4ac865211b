package com.quanevan.lxlovo.top.data

/** 友情链接 */
data class FriendLink(
    val id: Int,
    val name: String,
    val url: String,
    val description: String,
    val tag: String
)
