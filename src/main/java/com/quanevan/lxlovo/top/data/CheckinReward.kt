/*
 * Streak days plus exp and coins; CheckinResult holds this as a nullable reward.
 */
package com.quanevan.lxlovo.top.data

data class CheckinReward(val streakDays: Int, val exp: Int, val coins: Int)
