/*
 * Combines a coin balance and a tier list with a membership that may be null.
 */
package com.quanevan.lxlovo.top.data

data class MembershipShopData(
    val coins: Int,
    val membership: MembershipInfo?,
    val tiers: List<MembershipTier>,
)
