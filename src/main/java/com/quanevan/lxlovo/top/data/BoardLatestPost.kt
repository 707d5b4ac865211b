/*
 * Summary of a board's newest post; createdAt is nullable and needs handling.
 */
package com.quanevan.lxlovo.top.data

data class BoardLatestPost(
    val id: Int,
    val title: String,
    val createdAt: String?
)
