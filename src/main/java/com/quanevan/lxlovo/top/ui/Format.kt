package com.quanevan.lxlovo.top.ui

import androidx.compose.ui.graphics.Color
import com.quanevan.lxlovo.top.data.User
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Board colour the data classes default to; parseColor falls back to it. */
private val FallbackColor = Color(0xFF4F5BD5)

/** Server date forms, longest first; a 'T' separator is read as a space. */
private val datePatterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")

/** Reads a server date string; null when it is blank or in no known form. */
internal fun parseServerDate(value: String?): Date? {
    val text = value?.trim()?.replace('T', ' ') ?: return null
    if (text.isEmpty()) return null
    for (pattern in datePatterns) {
        val format = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
        format.parse(text, ParsePosition(0))?.let { return it }
    }
    return null
}

/** Applies [pattern] to a server date: blank gives "", an unreadable value is shown as it came. */
private fun formatWith(value: String?, pattern: String): String {
    if (value.isNullOrBlank()) return ""
    val date = parseServerDate(value) ?: return value
    return SimpleDateFormat(pattern, Locale.CHINA).format(date)
}

/** "2024年5月1日"; blank gives "", an unreadable value is shown as it came. */
fun formatChineseDate(value: String?): String = formatWith(value, "yyyy年M月d日")

/** "2024-05-01"; blank gives "", an unreadable value is shown as it came. */
fun formatDate(value: String?): String = formatWith(value, "yyyy-MM-dd")

/**
 * Relative time for lists: 刚刚, N分钟前, N小时前, N天前 within a week, then the date.
 * Blank gives "", an unreadable value is shown as it came.
 */
fun formatTime(value: String?): String {
    if (value.isNullOrBlank()) return ""
    val date = parseServerDate(value) ?: return value
    val minutes = (System.currentTimeMillis() - date.time) / 60_000
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes}分钟前"
        minutes < 60 * 24 -> "${minutes / 60}小时前"
        minutes < 60 * 24 * 7 -> "${minutes / (60 * 24)}天前"
        else -> formatDate(value)
    }
}

/** Compact counts: below 1000 as is, then 1.2k, from 10000 on 1.2万 (a trailing .0 is dropped). */
fun formatCount(n: Int): String {
    fun oneDecimal(v: Double): String {
        val s = String.format(Locale.US, "%.1f", v)
        return s.removeSuffix(".0")
    }
    return when {
        n < 1000 -> n.toString()
        n < 10_000 -> oneDecimal(n / 1000.0) + "k"
        else -> oneDecimal(n / 10_000.0) + "万"
    }
}

/** "#RGB", "#RRGGBB" or "#AARRGGBB" (the # optional) to a Color; null when it is none of these. */
internal fun parseColorOrNull(hex: String?): Color? {
    val h = hex?.trim()?.removePrefix("#") ?: return null
    if (h.any { Character.digit(it, 16) < 0 }) return null
    val argb = when (h.length) {
        3 -> "FF" + h.map { "$it$it" }.joinToString("")
        6 -> "FF$h"
        8 -> h
        else -> return null
    }
    return Color(argb.toLong(16))
}

/** Hex colour from the server to a Color, with the default board colour for a blank or bad value. */
fun parseColor(hex: String?): Color = parseColorOrNull(hex) ?: FallbackColor

/** The VIP name colour; null while VIP is inactive or the colour is unset, so callers use their own. */
fun vipNameColor(user: User): Color? =
    if (user.vipActive) parseColorOrNull(user.vipNameColor) else null
