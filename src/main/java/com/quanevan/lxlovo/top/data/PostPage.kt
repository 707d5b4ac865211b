/*
 * Bundles one page of Post items with total, page, per and pages counts.
 */
package com.quanevan.lxlovo.top.data

data class PostPage(
    val items: List<Post>,
    val total: Int,
    val page: Int,
    val per: Int,
    val pages: Int
)
