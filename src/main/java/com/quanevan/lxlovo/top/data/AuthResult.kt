/*
 * Bundles the sign-in token with its User and an optional message.
 */
package com.quanevan.lxlovo.top.data

data class AuthResult(
    val token: String,
    val user: User,
    val message: String = ""
)
