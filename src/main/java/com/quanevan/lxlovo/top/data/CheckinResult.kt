package com.quanevan.lxlovo.top.data

/** 签到结果 */
data class CheckinResult(val message: String, val user: User, val reward: CheckinReward?)
