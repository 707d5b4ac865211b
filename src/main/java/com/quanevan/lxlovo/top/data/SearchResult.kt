/*
 * Groups posts, users and boards into three separate lists.
 */
package com.quanevan.lxlovo.top.data

data class SearchResult(
    val posts: List<Post>,
    val users: List<User>,
    val boards: List<Board>,
)
