/*
 * One entry of Board.moderators, pairing a user with their role.
 */
package com.quanevan.lxlovo.top.data

data class BoardModerator(
    val id: Int,
    val username: String,
    val avatarUrl: String,
    val role: String
)
