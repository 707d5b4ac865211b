package com.quanevan.lxlovo.top.data

/** 法律声明 */
data class LegalData(
    val privacy: String,
    val terms: String,
    val disclaimer: String,
    val updatedAt: String
)
