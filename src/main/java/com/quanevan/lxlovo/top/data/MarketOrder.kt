package com.quanevan.lxlovo.top.data

/** 市场订单 */
data class MarketOrder(
    val id: Int,
    val title: String,
    val image: String,
    val total: Int,
    val quantity: Int,
    val status: String,
    val buyerId: Int,
    val sellerId: Int,
    val createdAt: String
)
