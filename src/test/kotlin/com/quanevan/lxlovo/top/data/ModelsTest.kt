/*
 * Checks the JSON parsers on hand-written objects: which keys each one reads, and what it falls
 * back to when a key is missing or has another shape. It also checks how 0/1 numbers and strings
 * become booleans. Entries of the wrong type inside arrays, such as bare numbers among badge,
 * comment or moderator objects, are skipped and do not fail the parse.
 */
package com.quanevan.lxlovo.top.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsing rules that every screen relies on; org.json comes from Android, hence Robolectric. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private fun json(s: String) = JSONObject(s)

    @Test
    fun userReadsBadgesFallbackKeysAndInt01Flags() {
        // Two keys exist for each mute field, and the asserts show which one wins. banned_reason
        // and ban_until fill banReason and bannedUntil, mute_message fills muteReason, and
        // muted_until is taken over mute_until.
        val user = parseUser(json("""{"id":7,"username":"amy","badges":[{"id":1,"name":"官方"},3],
            "banned_reason":"spam","ban_until":"2027-01-01","mute_message":"吵","muted_until":"2027-02-01",
            "mute_until":"2030-01-01","muted":true,"notify_comment":0,"notify_email":2,"show_followers":"1",
            "vip_multiplier":0,"online":true}"""))
        // The bare 3 in badges is dropped, and a badge without a color gets the default colour.
        assertEquals(listOf("官方"), user.badges.map { it.name })
        assertEquals("#4F5BD5", user.badges[0].color)
        assertEquals("spam", user.banReason)
        assertEquals("2027-01-01", user.bannedUntil)
        assertEquals("吵", user.muteReason)
        assertEquals("2027-02-01", user.mutedUntil)
        assertTrue(user.isMuted)
        // Flags take numbers or strings: 0 reads as false, "1" as true and 2 as false. A missing
        // notify_mention or official-badge flag defaults to true.
        assertFalse(user.notifyComment)
        assertFalse(user.notifyEmail)
        assertTrue(user.notifyMention)
        assertTrue(user.showFollowers)
        assertTrue(user.showOfficialBadge)
        // A vip_multiplier of 0 is raised to 1.
        assertEquals(1, user.vipMultiplier)
        assertTrue(user.online)
        // A null object yields a default User rather than an error.
        assertEquals(User(), parseUser(null))
    }

    @Test
    fun postCommentsAsListOrCountWithNestedReplies() {
        // Here comments is a list. The string "x" is skipped, replies nest two levels deep, and a
        // null parent_id stays null rather than 0. can_pin alone is enough to set canModerate.
        val listed = parsePost(json("""{"id":1,"title":"t","author":{"username":"bo"},"comments":[
            {"id":10,"content":"a","parent_id":null,"replies":[{"id":11,"parent_id":10,"content":"b",
            "reply_to_user_id":3,"replies":[{"id":12,"parent_id":11,"content":"c"}]}]},"x"],"can_pin":true}"""))
        assertEquals(1, listed.commentList.size)
        // With no count key, commentCount is the size of the parsed list.
        assertEquals(1, listed.commentCount)
        val top = listed.commentList[0]
        assertNull(top.parentId)
        assertNull(top.replyToUserId)
        assertEquals(10, top.replies[0].parentId)
        assertEquals(3, top.replies[0].replyToUserId)
        assertEquals("c", top.replies[0].replies[0].content)
        assertEquals("bo", listed.author.username)
        assertTrue(listed.canModerate)

        // A numeric comments value is taken as the count. comments_count wins over an empty list
        // and is used on its own when comments is absent.
        val counted = parsePost(json("""{"id":2,"title":"t","comments":5}"""))
        assertTrue(counted.commentList.isEmpty())
        assertEquals(5, counted.commentCount)
        assertEquals(9, parsePost(json("""{"id":3,"comments":[],"comments_count":9}""")).commentCount)
        assertEquals(4, parsePost(json("""{"id":4,"comments_count":4}""")).commentCount)
    }

    @Test
    fun boardsWithLatestPostAndModeratorsAndPageDefaults() {
        val boards = parseBoards(org.json.JSONArray("""[{"id":1,"name":"综合","post_count":3,
            "latest_post":{"id":9,"title":"最新"},"moderators":[{"id":2,"username":"mod","role":"owner"},1]},
            {"id":2,"name":"空"}]"""))
        // latest_post is parsed as a nested post, and the bare 1 among moderators is skipped. A
        // board with no color gets the default.
        assertEquals(9, boards[0].latestPost?.id)
        assertEquals(listOf("mod"), boards[0].moderators.map { it.username })
        assertNull(boards[1].latestPost)
        assertEquals("#4F5BD5", boards[1].color)

        val page = parsePostPage(json("""{"items":[{"id":1,"title":"a"}]}"""))
        // A page with only items defaults total to 0, page to 1, per to 15 and pages to 1.
        assertEquals(listOf(1, 0, 1, 15, 1), listOf(page.items.size, page.total, page.page, page.per, page.pages))
    }

    @Test
    fun reportOutcomeInfersVerdictAndAppeal() {
        // The nested ai object sets aiChecked and aiPassed. A failed check gives its reason as
        // detail and allows an appeal, and id serves as the report id.
        val rejected = parseReportOutcome(json("""{"message":"已提交","ai":{"passed":false,"reason":"不实"},"id":4}"""))
        assertTrue(rejected.aiChecked)
        assertFalse(rejected.aiPassed)
        assertEquals("不实", rejected.detail)
        assertTrue(rejected.canAppeal)
        assertEquals(4, rejected.reportId)

        // A flat ai_status of Rejected also counts as failed, ai_reason is the detail, and
        // report_id is preferred over id.
        val byStatus = parseReportOutcome(json("""{"ai_status":"Rejected","ai_reason":"r","report_id":8,"id":2}"""))
        assertFalse(byStatus.aiPassed)
        assertEquals("r", byStatus.detail)
        assertEquals(8, byStatus.reportId)

        // With no AI fields, the outcome is unchecked, counted as passed and not open to appeal.
        val unchecked = parseReportOutcome(json("""{"message":"ok"}"""))
        assertFalse(unchecked.aiChecked)
        assertTrue(unchecked.aiPassed)
        assertFalse(unchecked.canAppeal)
    }

    @Test
    fun profileLikeFallbackKeys() {
        // Like state nested under user. A liked_count above zero means liked, remaining is taken
        // over the top-level today_remaining, and profile_likes_total gives the total.
        val page = parseUserPage(json("""{"user":{"id":3,"profile_likes_total":12,
            "profile_like":{"liked_count":1,"remaining":2}},"today_remaining":9}"""))
        assertTrue(page.liked)
        assertEquals(2, page.likeRemaining)
        assertEquals(12, page.likeTotal)

        // Flat top-level keys fill the same three fields.
        val flat = parseUserPage(json("""{"user":{"id":3},"is_liked":true,"remaining_likes":4,"total_likes":6}"""))
        assertTrue(flat.liked)
        assertEquals(4, flat.likeRemaining)
        assertEquals(6, flat.likeTotal)

        // A like result reads remaining from left and the total from likes_total.
        val result = parseProfileLike(json("""{"active":false,"left":1,"likes_total":30}"""))
        assertFalse(result.active)
        assertEquals(1, result.remaining)
        assertEquals(30, result.total)
    }
}
