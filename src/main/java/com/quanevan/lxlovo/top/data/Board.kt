/*
 * Describes one board; every field but id and name has a default, so partial data still builds a
 * Board.
 */
package com.quanevan.lxlovo.top.data

data class Board(
    val id: Int,
    val name: String,
    val slug: String = "",
    val description: String = "",
    val icon: String = "",
    val color: String = "#4F5BD5",
    val postCount: Int = 0,
    val latestPost: BoardLatestPost? = null,
    val moderators: List<BoardModerator> = emptyList()
)
