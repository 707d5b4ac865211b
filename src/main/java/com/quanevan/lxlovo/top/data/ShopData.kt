/*
 * Bundles a coin count, a nullable membership, a tier list, two product lists and orders.
 */
package com.quanevan.lxlovo.top.data

data class ShopData(
    val coins: Int,
    val membership: MembershipInfo?,
    val tiers: List<MembershipTier>,
    val market: List<MarketProduct>,
    val official: List<MarketProduct>,
    val orders: List<MarketOrder>,
)
