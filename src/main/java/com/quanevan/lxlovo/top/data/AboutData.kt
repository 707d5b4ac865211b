/*
 * Groups the site name, about text, stats, online users and friend links.
 */
package com.quanevan.lxlovo.top.data

data class AboutData(
    val siteName: String,
    val aboutContent: String,
    val stats: Stats,
    val online: List<User>,
    val links: List<FriendLink>,
)
