/*
 * Holds two integers: a coin count and a reward total.
 */
package com.quanevan.lxlovo.top.data

data class RewardResult(
    val coins: Int,
    val rewardTotal: Int,
)
