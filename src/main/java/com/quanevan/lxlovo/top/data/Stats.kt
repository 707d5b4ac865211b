/*
 * Holds six integer counters, each defaulting to zero when not supplied.
 */
package com.quanevan.lxlovo.top.data

data class Stats(
    val users: Int = 0,
    val posts: Int = 0,
    val comments: Int = 0,
    val todayPosts: Int = 0,
    val todayCheckins: Int = 0,
    val online: Int = 0,
)
