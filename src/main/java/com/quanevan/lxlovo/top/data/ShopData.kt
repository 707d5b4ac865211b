package com.quanevan.lxlovo.top.data

/**
 * Only membership is nullable; the tier, market, official and order lists are always present.
 */
data class ShopData(
    val coins: Int,
    val membership: com.quanevan.lxlovo.top.data.MembershipInfo?,
    val tiers: List<com.quanevan.lxlovo.top.data.MembershipTier>,
    val market: List<com.quanevan.lxlovo.top.data.MarketProduct>,
    val official: List<com.quanevan.lxlovo.top.data.MarketProduct>,
    val orders: List<com.quanevan.lxlovo.top.data.MarketOrder>,
)
