/*
 * One page of NotificationItem values, together with the total and unread counts and the page
 * number.
 */
package com.quanevan.lxlovo.top.data

data class NotificationPage(
    val items: List<NotificationItem>,
    val total: Int,
    val unread: Int,
    val page: Int
)
