/*
 * Plain JUnit checks of the formatting helpers: compact counts, server date strings, relative
 * times, hex colours and the VIP name colour. ago builds a yyyy-MM-dd HH:mm:ss string a given
 * number of minutes before now, in the default time zone, so formatTime is measured against the
 * real clock.
 */
package com.quanevan.lxlovo.top.ui

import androidx.compose.ui.graphics.Color
import com.quanevan.lxlovo.top.data.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatTest {
    private fun ago(minutes: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - minutes * 60_000))

    @Test
    fun countsAreCompactAboveAThousandAndInWanFromTenThousand() {
        // Below 1000 the number is unchanged. From 1000 it is given in thousands with one decimal
        // and a trailing .0 dropped, so 1600 becomes 1.6k. From 10,000 it is given in 万, ten
        // thousands, so 12,000 becomes 1.2万.
        assertEquals("999", formatCount(999))
        assertEquals("1k", formatCount(1000))
        assertEquals("1.6k", formatCount(1600))
        assertEquals("1.2万", formatCount(12_000))
        assertEquals("10万", formatCount(100_000))
    }

    @Test
    fun datesFormatServerTimesAndKeepBadInput() {
        // Date-time, date-only and ISO strings with T and Z all parse. Null or blank input gives
        // an empty string.
        assertEquals("2024年5月1日", formatChineseDate("2024-05-01 08:30:00"))
        assertEquals("2024年12月31日", formatChineseDate("2024-12-31"))
        assertEquals("2024-05-01", formatDate("2024-05-01T08:30:00Z"))
        for (blank in listOf(null, "", "  ")) {
            assertEquals("", formatChineseDate(blank))
            assertEquals("", formatDate(blank))
            assertEquals("", formatTime(blank))
        }
        // Text that does not parse, including an impossible month and day, comes back unchanged.
        assertEquals("不久前", formatDate("不久前"))
        assertEquals("2024-13-45", formatChineseDate("2024-13-45"))
        assertEquals("不久前", formatTime("不久前"))
    }

    @Test
    fun timesAreRelativeForAWeekThenTheDate() {
        // Under a minute shows as 刚刚. After that come minutes, then hours, then days, and 181
        // minutes shows as 3 hours.
        assertEquals("刚刚", formatTime(ago(0)))
        assertEquals("5分钟前", formatTime(ago(5)))
        assertEquals("3小时前", formatTime(ago(3 * 60 + 1)))
        assertEquals("2天前", formatTime(ago(2 * 24 * 60 + 1)))
        val old = ago(10 * 24 * 60)
        // Ten days is past the one-week window, so only the first ten characters, the date, are
        // shown.
        assertEquals(old.take(10), formatTime(old))
    }

    @Test
    fun colorsParseThreeSixAndEightDigitsAndFallBack() {
        // #RGB doubles each digit and adds full alpha, and #AARRGGBB keeps its alpha. A colour
        // name, a five-digit value or null falls back to 0xFF4F5BD5.
        assertEquals(Color(0xFFFF0000), parseColor("#F00"))
        assertEquals(Color(0xFF4F5BD5), parseColor("#4F5BD5"))
        assertEquals(Color(0x804F5BD5), parseColor("#804F5BD5"))
        assertEquals(Color(0xFF4F5BD5), parseColor("red"))
        assertEquals(Color(0xFF4F5BD5), parseColor("#12345"))
        assertEquals(Color(0xFF4F5BD5), parseColor(null))

        // A name colour applies only while VIP is active and the colour string is not empty.
        assertEquals(Color(0xFFE91E63), vipNameColor(User(vipActive = true, vipNameColor = "#E91E63")))
        assertNull(vipNameColor(User(vipActive = false, vipNameColor = "#E91E63")))
        assertNull(vipNameColor(User(vipActive = true, vipNameColor = "")))
    }
}
