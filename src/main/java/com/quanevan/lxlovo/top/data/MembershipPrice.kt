/*
 * Pairs an id and a label with a length in days and an integer price.
 */
package com.quanevan.lxlovo.top.data

data class MembershipPrice(
    val id: Int,
    val label: String,
    val days: Int,
    val price: Int,
)
