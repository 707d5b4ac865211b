/*
 * Pairs a User with its integer rank and value.
 */
package com.quanevan.lxlovo.top.data

data class RankingEntry(
    val rank: Int,
    val value: Int,
    val user: User,
)
