package com.quanevan.lxlovo.top.data

/** 等级 */
data class LevelInfo(
    val level: Int,
    val name: String,
    val minExp: Int,
    val maxExp: Int?,
    val color: String
)
