/*
 * Immutable tier record that pairs display fields and an integer multiplier with its list of
 * MembershipPrice entries.
 */
package com.quanevan.lxlovo.top.data

data class MembershipTier(
    val code: String,
    val name: String,
    val badgeColor: String,
    val nameColor: String,
    val multiplier: Int,
    val prices: List<MembershipPrice>
)
