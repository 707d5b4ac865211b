package com.quanevan.lxlovo.top.data

/** 邀请 */
data class InviteInfo(
    val code: String,
    val invitedCount: Int,
    val rewardCoins: Int
)
