/*
 * Plain value record for a badge; equality compares all five fields.
 */
package com.quanevan.lxlovo.top.data

data class Badge(
    val id: Int,
    val code: String,
    val name: String,
    val type: String,
    val color: String
)
