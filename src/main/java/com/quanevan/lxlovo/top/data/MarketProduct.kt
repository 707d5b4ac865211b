/*
 * Holds one market listing with its price, stock, image, seller and official flag.
 */
package com.quanevan.lxlovo.top.data

/**
 * The three requires flags mark which buyer details an order of this item needs.
 */
data class MarketProduct(
    val id: Int,
    val title: String,
    val description: String,
    val price: Int,
    val stock: Int,
    val image: String,
    val official: Boolean,
    val sellerId: Int,
    val sellerName: String,
    val requiresName: Boolean,
    val requiresPhone: Boolean,
    val requiresAddress: Boolean,
)
