/*
 * Describes a membership state: active flag, label, two colors, a multiplier, remaining days and a
 * permanent flag.
 */
package com.quanevan.lxlovo.top.data

data class MembershipInfo(
    val active: Boolean,
    val label: String,
    val color: String,
    val nameColor: String,
    val multiplier: Int,
    val remainingDays: Int,
    val permanent: Boolean,
)
