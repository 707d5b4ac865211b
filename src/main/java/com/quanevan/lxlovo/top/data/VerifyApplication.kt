/*
 * Holds one verification application record; creation and review times are nullable strings.
 */
package com.quanevan.lxlovo.top.data

data class VerifyApplication(
    val id: Int,
    val type: String,
    val status: String,
    val reason: String,
    val proof: String,
    val createdAt: String?,
    val reviewedAt: String?,
)
