/*
 * Describes an account restriction; isBan is true only when type equals "ban".
 */
package com.quanevan.lxlovo.top.data

/** 账号非正常状态。 */
data class AccountRestriction(
    val type: String,
    val reason: String = "",
    val until: String? = null,
) {
    val isBan: Boolean get() = type == "ban"
}
