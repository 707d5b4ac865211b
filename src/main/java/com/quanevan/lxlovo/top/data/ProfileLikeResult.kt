/*
 * Holds an active flag, remaining and total counts, and a message that defaults to empty.
 */
package com.quanevan.lxlovo.top.data

data class ProfileLikeResult(
    val active: Boolean,
    val remaining: Int,
    val total: Int,
    val message: String = "",
)
