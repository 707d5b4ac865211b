/*
 * Converts org.json objects into the app's data models, with one parse function per response
 * shape. The small JSONObject extensions at the top read fields tolerantly, and every parser below
 * uses them. Fields are read with the opt accessors, so missing keys, JSON nulls and absent arrays
 * become defaults, nulls or empty lists, and array entries that are not objects are skipped
 * through mapNotNull. Larger parsers are built from smaller ones: parsePost calls parseUser and
 * parseComment, parseHome and parseSearch reuse parsePostList and parseBoards, and parseMe hands
 * ban and mute state to parseRestrictions. Several fields accept more than one key spelling,
 * resolved in a fixed order of precedence.
 */
package com.quanevan.lxlovo.top.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * isNull is true both for a missing key and for an explicit JSON null, so either gives fallback. A
 * present non-null value goes through optString, which turns numbers and booleans into their text.
 */
fun JSONObject.string(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * Blank text counts as absent too, so "" and "   " give null, the same as a missing key or a JSON
 * null.
 */
fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * A missing key, a null or a non-array value all give a fresh empty JSONArray, so callers can loop
 * over the result without null checks.
 */
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()

// Returns the value of the first present, non-null key.
fun JSONObject.intAny(keys: Array<String>, fallback: Int = 0): Int {
    // Keys are tried in array order, and the first present non-null key decides the result. If
    // that value cannot be read as a number, optInt returns fallback without trying later keys.
    // Example: keys ["a","b"] on {"a":null,"b":4} returns 4, because the null is skipped.
    for (key in keys) {
        if (has(key) && !isNull(key)) return optInt(key, fallback)
    }
    return fallback
}

// Returns the first present, non-blank value among the keys.
fun JSONObject.stringAny(keys: Array<String>, fallback: String = ""): String {
    // Unlike intAny, a present but blank value does not end the search: keys ["a","b"] on
    // {"a":"","b":"x"} give "x". If every key is missing, null or blank, fallback is returned.
    for (key in keys) {
        if (has(key) && !isNull(key)) {
            val value = optString(key, fallback)
            if (value.isNotBlank()) return value
        }
    }
    return fallback
}

/**
 * Entries that are not objects are skipped, missing text fields become empty strings, and a badge
 * with no color gets "#4F5BD5". Badge receives its arguments by position, so their order must
 * match its constructor.
 */
fun parseBadges(array: JSONArray): List<Badge> = buildList {
    for (i in 0 until array.length()) {
        val item = array.optJSONObject(i) ?: continue
        add(Badge(item.optInt("id"), item.string("code"), item.string("name"), item.string("type"), item.string("color", "#4F5BD5")))
    }
}

/**
 * stringAny falls back to "none" for vipType and "active" for status, also when the stored value
 * is blank. canViewFollowing and canViewFollowers are booleans that default to true when absent.
 */
fun parseUser(json: JSONObject?): User {
    // A missing user object, such as a post without "author", gives a default User() rather than
    // null, so callers never deal with a null user.
    if (json == null) return User()
    // Integer flags such as show_official_badge and the notify_* settings default to 1 (on), and
    // any value other than 1, including 2, means off. vipMultiplier is never below 1. For bannedUntil
    // and mutedUntil, the first spelling (banned_until, muted_until) wins over the second. isMuted
    // is true if any of its three keys is true.
    return User(
        id = json.optInt("id"),
        username = json.string("username"),
        avatarUrl = json.string("avatar_url"),
        bio = json.string("bio"),
        level = json.optInt("level"),
        levelName = json.string("level_name"),
        levelColor = json.string("level_color", "#79747E"),
        levelProgress = json.optInt("level_progress"),
        exp = json.optInt("exp"),
        toNext = json.optInt("to_next"),
        badges = parseBadges(json.array("badges")),
        isAdmin = json.optBoolean("is_admin"),
        email = json.string("email"),
        emailVerified = json.optBoolean("email_verified"),
        coins = json.optInt("coins"),
        checkinStreak = json.optInt("checkin_streak"),
        lastCheckinDate = json.stringOrNull("last_checkin_date"),
        createdAt = json.stringOrNull("created_at"),
        online = json.optBoolean("online"),
        showOfficialBadge = json.optInt("show_official_badge", 1) == 1,
        notifyComment = json.optInt("notify_comment", 1) == 1,
        notifyMention = json.optInt("notify_mention", 1) == 1,
        notifyMessage = json.optInt("notify_message", 1) == 1,
        notifySystem = json.optInt("notify_system", 1) == 1,
        notifyEmail = json.optInt("notify_email", 1) == 1,
        followersCount = json.optInt("followers_count"),
        followingCount = json.optInt("following_count"),
        isFollowing = json.optBoolean("is_following"),
        canViewFollowing = json.optBoolean("can_view_following", true),
        canViewFollowers = json.optBoolean("can_view_followers", true),
        showFollowing = json.optInt("show_following", 1) == 1,
        showFollowers = json.optInt("show_followers", 1) == 1,
        showFavorites = json.optInt("show_favorites", 1) == 1,
        vipType = json.stringAny(arrayOf("vip_type"), "none"),
        vipLabel = json.stringAny(arrayOf("vip_label"), ""),
        vipActive = json.optBoolean("vip_active"),
        vipColor = json.stringAny(arrayOf("vip_color"), ""),
        vipNameColor = json.stringAny(arrayOf("vip_name_color"), ""),
        vipMultiplier = json.optInt("vip_multiplier", 1).coerceAtLeast(1),
        vipPermanent = json.optBoolean("vip_permanent"),
        vipRemainingDays = json.optInt("vip_remaining_days"),
        inviteCode = json.string("invite_code"),
        displayBadgeId = json.optInt("display_badge_id"),
        status = json.stringAny(arrayOf("status"), "active"),
        banReason = json.stringAny(arrayOf("ban_reason", "banned_reason", "ban_message"), "") ,
        bannedUntil = json.stringOrNull("banned_until") ?: json.stringOrNull("ban_until"),
        muteReason = json.stringAny(arrayOf("mute_reason", "muted_reason", "mute_message"), ""),
        mutedUntil = json.stringOrNull("muted_until") ?: json.stringOrNull("mute_until"),
        isMuted = json.optBoolean("is_muted") || json.optBoolean("muted") || json.optBoolean("mute"),
    )
}

/**
 * Fields that a response omits take their defaults, so objects with or without content_html,
 * comments or related all parse the same way. The nested author, comments and related posts are
 * parsed by the functions in this document.
 */
fun parsePost(json: JSONObject): Post {
    // "comments" is either the comment list itself or just a count.
    val rawComments = json.opt("comments")
    // Only an array produces a comment list. Each object entry goes through parseComment, which in
    // turn recurses into replies.
    val comments = if (rawComments is JSONArray) {
        (0 until rawComments.length()).mapNotNull { idx -> rawComments.optJSONObject(idx)?.let(::parseComment) }
    } else emptyList()
    // Example: "comments": 5 gives a count of 5 and an empty list. An array of 3 objects with no
    // comments_count gives 3, counting only the object entries. Any other value, such as a missing
    // key or the string "5", falls back to comments_count, or 0.
    val commentsCount = when (rawComments) {
        is JSONArray -> json.optInt("comments_count", comments.size)
        is Number -> rawComments.toInt()
        else -> json.optInt("comments_count")
    }
    // Related posts are parsed with parsePost itself, so each can carry its own author, comments
    // and related list. The recursion stops at any related object that has no "related" array.
    val relatedArray = json.optJSONArray("related") ?: JSONArray()
    val related = (0 until relatedArray.length()).mapNotNull { idx -> relatedArray.optJSONObject(idx)?.let(::parsePost) }
    // canModerate is also set by can_pin alone, so an object with can_pin true and no can_moderate
    // still reports moderation rights.
    return Post(
        id = json.optInt("id"),
        title = json.string("title"),
        excerpt = json.string("excerpt"),
        coverUrl = json.string("cover_url"),
        boardId = json.optInt("board_id"),
        boardName = json.string("board_name"),
        boardColor = json.string("board_color", "#4F5BD5"),
        author = parseUser(json.optJSONObject("author")),
        isPinned = json.optBoolean("is_pinned"),
        isFeatured = json.optBoolean("is_featured"),
        isOfficial = json.optBoolean("is_official"),
        views = json.optInt("views"),
        likes = json.optInt("likes"),
        favorites = json.optInt("favorites"),
        commentCount = commentsCount,
        aiStatus = json.string("ai_status", "none"),
        aiReason = json.string("ai_reason"),
        status = json.string("status", "published"),
        createdAt = json.stringOrNull("created_at"),
        updatedAt = json.stringOrNull("updated_at"),
        contentHtml = json.string("content_html"),
        contentText = json.string("content_text"),
        liked = json.optBoolean("liked"),
        favorited = json.optBoolean("favorited"),
        rewardTotal = json.optInt("reward_total"),
        commentList = comments,
        related = related,
        canEdit = json.optBoolean("can_edit"),
        canPin = json.optBoolean("can_pin"),
        canFeature = json.optBoolean("can_feature"),
        canModerate = json.optBoolean("can_moderate") || json.optBoolean("can_pin"),
    )
}

/**
 * Replies are parsed recursively with this same function, so a reply can hold replies of its own,
 * nested as deep as the JSON goes.
 */
fun parseComment(json: JSONObject): Comment {
    val replies = json.optJSONArray("replies") ?: JSONArray()
    // parentId and replyToUserId become null when their keys are missing or JSON null. Unlike id
    // and postId, which default to 0, a missing parent is therefore null and not 0.
    return Comment(
        id = json.optInt("id"),
        postId = json.optInt("post_id"),
        parentId = if (json.isNull("parent_id")) null else json.optInt("parent_id"),
        content = json.string("content"),
        isPinned = json.optBoolean("is_pinned"),
        likes = json.optInt("likes"),
        liked = json.optBoolean("liked"),
        createdAt = json.stringOrNull("created_at"),
        replyToUserId = if (json.isNull("reply_to_user_id")) null else json.optInt("reply_to_user_id"),
        replyToUsername = json.stringOrNull("reply_to_username"),
        user = parseUser(json.optJSONObject("user")),
        replies = (0 until replies.length()).mapNotNull { idx -> replies.optJSONObject(idx)?.let(::parseComment) },
    )
}

/**
 * Non-object entries are dropped, so the result can be shorter than the array and its indexes need
 * not line up with it.
 */
fun parsePostList(array: JSONArray): List<Post> = (0 until array.length()).mapNotNull { idx -> array.optJSONObject(idx)?.let(::parsePost) }

/**
 * latestPost is null when "latest_post" is missing or not an object, while moderators default to
 * an empty list. Moderator entries that are not objects are skipped.
 */
fun parseBoard(json: JSONObject): Board {
    val latestJson = json.optJSONObject("latest_post")
    val moderators = json.optJSONArray("moderators") ?: JSONArray()
    return Board(
        id = json.optInt("id"),
        name = json.string("name"),
        slug = json.string("slug"),
        description = json.string("description"),
        icon = json.string("icon"),
        color = json.string("color", "#4F5BD5"),
        postCount = json.optInt("post_count"),
        latestPost = latestJson?.let { BoardLatestPost(it.optInt("id"), it.string("title"), it.stringOrNull("created_at")) },
        moderators = (0 until moderators.length()).mapNotNull { idx ->
            val item = moderators.optJSONObject(idx) ?: return@mapNotNull null
            BoardModerator(item.optInt("id"), item.string("username"), item.string("avatar_url"), item.string("role"))
        },
    )
}

fun parseBoards(array: JSONArray): List<Board> = (0 until array.length()).mapNotNull { idx -> array.optJSONObject(idx)?.let(::parseBoard) }

/**
 * Arguments are positional (users, posts, comments, today_posts, today_checkins, online), so their
 * order must match the Stats constructor. A null object gives the default Stats().
 */
fun parseStats(json: JSONObject?): Stats {
    if (json == null) return Stats()
    return Stats(json.optInt("users"), json.optInt("posts"), json.optInt("comments"), json.optInt("today_posts"), json.optInt("today_checkins"), json.optInt("online"))
}

/**
 * Arguments are positional here as well: posts, comments, favorites, likes. A null object gives
 * UserStats().
 */
fun parseUserStats(json: JSONObject?): UserStats {
    if (json == null) return UserStats()
    return UserStats(json.optInt("posts"), json.optInt("comments"), json.optInt("favorites"), json.optInt("likes"))
}

/**
 * Every list is read through array(), so a home response missing any section still parses, with
 * that section empty. Stats falls back to the default when absent, and online users go through the
 * full parseUser.
 */
fun parseHome(json: JSONObject): HomeData {
    val carousels = json.array("carousels")
    val online = json.array("online")
    val announcements = json.array("announcements")
    val stats = json.optJSONObject("stats")
    return HomeData(
        carousels = (0 until carousels.length()).mapNotNull { idx -> carousels.optJSONObject(idx)?.let { Carousel(it.optInt("id"), it.string("title"), it.string("subtitle"), it.string("image_url"), it.string("link")) } },
        boards = parseBoards(json.array("boards")),
        pinned = parsePostList(json.array("pinned")),
        latest = parsePostList(json.array("latest")),
        hot = parsePostList(json.array("hot")),
        featured = parsePostList(json.array("featured")),
        random = parsePostList(json.array("random")),
        online = (0 until online.length()).mapNotNull { idx -> online.optJSONObject(idx)?.let(::parseUser) },
        announcements = (0 until announcements.length()).mapNotNull { idx -> announcements.optJSONObject(idx)?.let { Announcement(it.optInt("id"), it.string("title"), it.string("content"), it.string("display_mode")) } },
        stats = parseStats(stats),
    )
}

/**
 * When absent, the paging fields default to page 1, 15 per page and 1 page, while total defaults
 * to 0.
 */
fun parsePostPage(json: JSONObject): PostPage = PostPage(
    items = parsePostList(json.array("items")),
    total = json.optInt("total"),
    page = json.optInt("page", 1),
    per = json.optInt("per", 15),
    pages = json.optInt("pages", 1),
)

/**
 * Restrictions are computed from the whole response, not just "user", because parseRestrictions
 * reads the top-level "ban" and "mute" objects as well as the user's own fields.
 */
fun parseMe(json: JSONObject): MeData {
    val rewards = json.array("checkin_rewards")
    val checkinHistory = json.array("checkin_history")
    return MeData(
        user = parseUser(json.optJSONObject("user")),
        stats = parseUserStats(json.optJSONObject("stats")),
        recentPosts = parsePostList(json.array("recent_posts")),
        checkedInToday = json.optBoolean("checked_in_today"),
        checkinRewards = (0 until rewards.length()).mapNotNull { idx ->
            rewards.optJSONObject(idx)?.let { CheckinReward(it.optInt("streak_days"), it.optInt("exp"), it.optInt("coins")) }
        },
        unreadNotifications = json.optInt("unread_notifications"),
        unreadMessages = json.optInt("unread_messages"),
        checkinHistory = (0 until checkinHistory.length()).mapNotNull { idx ->
            checkinHistory.optJSONObject(idx)?.let { CheckinRecord(it.string("date"), it.optInt("streak"), it.optInt("exp"), it.optInt("coins")) }
        },
        certifications = parseBadges(json.array("certifications")),
        pendingApplications = json.optInt("pending_applications"),
        restrictions = parseRestrictions(json),
    )
}

// Collects ban/mute restrictions from the dedicated objects, falling back to the user's own fields.
fun parseRestrictions(json: JSONObject): List<AccountRestriction> {
    // user can be null; in that case only the "ban" and "mute" objects can add entries.
    val user = json.optJSONObject("user")
    val result = mutableListOf<AccountRestriction>()

    // The first of active, enabled or is_banned that is present decides whether the object is in
    // force, even when it reads false. With none of them, any non-empty object counts. Example:
    // {"reason":"spam"} is active, {} is not, and {"active":false,"reason":"x"} adds nothing.
    fun appendRestriction(type: String, obj: JSONObject?) {
        if (obj == null) return
        val active = when {
            obj.has("active") -> obj.optBoolean("active")
            obj.has("enabled") -> obj.optBoolean("enabled")
            obj.has("is_banned") -> obj.optBoolean("is_banned")
            else -> obj.length() > 0
        }
        if (!active) return
        // The reason is the first non-blank of four keys, or empty text. The until value is the
        // first non-blank of four date keys, or null.
        result += AccountRestriction(
            type = type,
            reason = obj.stringAny(arrayOf("reason", "message", "ban_reason", "mute_reason")),
            until = obj.stringOrNull("until") ?: obj.stringOrNull("banned_until") ?: obj.stringOrNull("muted_until") ?: obj.stringOrNull("expires_at"),
        )
    }

    // The dedicated objects are read first, ban before mute. So they appear first in the result,
    // and their presence blocks the user-field fallbacks below.
    appendRestriction("ban", json.optJSONObject("ban"))
    appendRestriction("mute", json.optJSONObject("mute"))

    // A missing user or a missing or blank status counts as "active", so no ban is derived from
    // user fields in those cases.
    val userStatus = user?.stringAny(arrayOf("status"), "active") ?: "active"
    // The fallback ban is added only when no entry already has isBan. This keeps a "ban" object
    // and a "banned" status from producing two entries.
    if (userStatus == "banned" && result.none { it.isBan }) {
        result += AccountRestriction("ban", user?.stringAny(arrayOf("ban_reason", "banned_reason", "ban_message")).orEmpty(), user?.let { it.stringOrNull("banned_until") ?: it.stringOrNull("ban_until") })
    }

    // These are the same three mute keys that parseUser uses for isMuted. The == true turns a
    // missing user into false.
    val userMuted = user?.let { it.optBoolean("is_muted") || it.optBoolean("muted") || it.optBoolean("mute") } == true
    // The fallback mute is added only when no entry has isBan false. Its reason and until keys
    // match those parseUser reads for muteReason and mutedUntil.
    if (userMuted && result.none { !it.isBan }) {
        result += AccountRestriction("mute", user?.stringAny(arrayOf("mute_reason", "muted_reason", "mute_message")).orEmpty(), user?.let { it.stringOrNull("muted_until") ?: it.stringOrNull("mute_until") })
    }

    return result
}

/**
 * Each item keeps both "content" and "message". postId is null when its key is missing or JSON
 * null, and actorName is null when blank; other text fields default to empty strings. page
 * defaults to 1, while total and unread default to 0.
 */
fun parseNotifications(json: JSONObject): NotificationPage {
    val items = json.array("items")
    return NotificationPage(
        items = (0 until items.length()).mapNotNull { idx ->
            items.optJSONObject(idx)?.let {
                NotificationItem(
                    id = it.optInt("id"), type = it.string("type"), title = it.string("title"), content = it.string("content"), message = it.string("message"),
                    link = it.string("link"), postId = if (it.isNull("post_id")) null else it.optInt("post_id"), isRead = it.optBoolean("is_read"),
                    createdAt = it.stringOrNull("created_at"), actorName = it.stringOrNull("actor_name"), actorAvatarUrl = it.string("actor_avatar_url"), actorId = it.optInt("actor_id"),
                )
            }
        },
        total = json.optInt("total"), unread = json.optInt("unread"), page = json.optInt("page", 1),
    )
}

/**
 * Each conversation embeds a full User parsed from its "user" object. lastTime is null when
 * missing or blank, and the other fields default to empty text or 0.
 */
fun parseConversations(json: JSONObject): ConversationPage {
    val items = json.array("items")
    return ConversationPage(
        items = (0 until items.length()).mapNotNull { idx ->
            items.optJSONObject(idx)?.let { Conversation(parseUser(it.optJSONObject("user")), it.string("last_message"), it.optInt("last_sender_id"), it.stringOrNull("last_time"), it.optInt("unread")) }
        },
        totalUnread = json.optInt("total_unread"),
    )
}

/**
 * Thread items use the same field mapping as parseMessage, so items in a thread and single
 * messages come out alike only while the two stay in step.
 */
fun parseThread(json: JSONObject): MessageThread {
    val items = json.array("items")
    return MessageThread(
        user = parseUser(json.optJSONObject("user")),
        items = (0 until items.length()).mapNotNull { idx ->
            items.optJSONObject(idx)?.let { MessageItem(it.optInt("id"), it.optInt("sender_id"), it.string("content"), it.optBoolean("is_read"), it.stringOrNull("created_at")) }
        },
    )
}

fun parseMessage(json: JSONObject): MessageItem =
    MessageItem(json.optInt("id"), json.optInt("sender_id"), json.string("content"), json.optBoolean("is_read"), json.stringOrNull("created_at"))

/**
 * Returns an empty list when the key is not an array. official and the three requires_* flags are
 * true only when the value reads as the number 1. MarketProduct receives its arguments by
 * position.
 */
private fun parseMarketProducts(obj: JSONObject, key: String): List<MarketProduct> {
    val array = obj.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).mapNotNull { idx ->
        val item = array.optJSONObject(idx) ?: return@mapNotNull null
        MarketProduct(
            item.optInt("id"), item.string("title"), item.string("description"), item.optInt("price"), item.optInt("stock"), item.string("image"),
            item.optInt("official") == 1, item.optInt("seller_id"), item.string("seller_name"),
            item.optInt("requires_name") == 1, item.optInt("requires_phone") == 1, item.optInt("requires_address") == 1,
        )
    }
}

/**
 * One response holds the balance, membership, tiers and two product lists read from "market" and
 * "official". Orders default to quantity 1, and created_at is read with string, so a missing date
 * is empty text rather than null.
 */
fun parseMarketShop(json: JSONObject): ShopData {
    val orders = json.optJSONArray("orders") ?: JSONArray()
    return ShopData(
        coins = json.optInt("coins"),
        membership = parseMembershipInfo(json.optJSONObject("membership")),
        tiers = parseMembershipTiers(json),
        market = parseMarketProducts(json, "market"),
        official = parseMarketProducts(json, "official"),
        orders = (0 until orders.length()).mapNotNull { idx ->
            orders.optJSONObject(idx)?.let { MarketOrder(it.optInt("id"), it.string("title"), it.string("image"), it.optInt("total"), it.optInt("quantity", 1), it.string("status"), it.optInt("buyer_id"), it.optInt("seller_id"), it.string("created_at")) }
        },
    )
}

/**
 * Tiers are read from "tiers", or from "items" when "tiers" is not an array, or the result is
 * empty when neither is an array. A missing multiplier or one of 0 becomes 1, and both colors
 * default to "#C62828".
 */
fun parseMembershipTiers(json: JSONObject): List<MembershipTier> {
    val array = json.optJSONArray("tiers") ?: json.optJSONArray("items") ?: return emptyList()
    return (0 until array.length()).mapNotNull { idx ->
        val item = array.optJSONObject(idx) ?: return@mapNotNull null
        val prices = item.array("prices")
        // Prices that are not objects are skipped, and a missing days or price value reads as 0.
        MembershipTier(item.string("code"), item.string("name"), item.string("badge_color", "#C62828"), item.string("name_color", "#C62828"), item.optInt("multiplier", 1).coerceAtLeast(1), (0 until prices.length()).mapNotNull { p ->
            val price = prices.optJSONObject(p) ?: return@mapNotNull null
            MembershipPrice(price.optInt("id"), price.string("label"), price.optInt("days"), price.optInt("price"))
        })
    }
}

/**
 * Returns null when the object is absent, so callers can tell missing membership data apart from
 * an inactive membership. multiplier defaults to 1.
 */
fun parseMembershipInfo(obj: JSONObject?): MembershipInfo? {
    if (obj == null) return null
    return MembershipInfo(obj.optBoolean("active"), obj.string("label"), obj.string("color"), obj.string("name_color"), obj.optInt("multiplier", 1), obj.optInt("remaining_days"), obj.optBoolean("permanent"))
}

/**
 * Reads tiers only from "items", using the same per-tier mapping as parseMembershipTiers,
 * including the multiplier floor of 1 and the "#C62828" color defaults.
 */
fun parseMembershipShop(json: JSONObject): MembershipShopData {
    val items = json.array("items")
    return MembershipShopData(
        coins = json.optInt("coins"),
        membership = parseMembershipInfo(json.optJSONObject("membership")),
        tiers = (0 until items.length()).mapNotNull { idx ->
            val item = items.optJSONObject(idx) ?: return@mapNotNull null
            val prices = item.array("prices")
            MembershipTier(item.string("code"), item.string("name"), item.string("badge_color", "#C62828"), item.string("name_color", "#C62828"), item.optInt("multiplier", 1).coerceAtLeast(1), (0 until prices.length()).mapNotNull { p ->
                val price = prices.optJSONObject(p) ?: return@mapNotNull null
                MembershipPrice(price.optInt("id"), price.string("label"), price.optInt("days"), price.optInt("price"))
            })
        },
    )
}

/**
 * Arguments are positional: invite code, invited count, reward coins. Missing values give "" and
 * 0.
 */
fun parseInvite(json: JSONObject): InviteInfo = InviteInfo(json.string("invite_code"), json.optInt("invited_count"), json.optInt("reward_coins"))

/**
 * maxExp is null when its key is missing or JSON null, unlike minExp, which defaults to 0. color
 * defaults to "#6750A4", and a missing "items" array gives an empty list.
 */
fun parseLevels(json: JSONObject): List<LevelInfo> {
    val items = json.optJSONArray("items") ?: return emptyList()
    return (0 until items.length()).mapNotNull { idx ->
        items.optJSONObject(idx)?.let { LevelInfo(it.optInt("level"), it.string("name"), it.optInt("min_exp"), if (it.isNull("max_exp")) null else it.optInt("max_exp"), it.string("color", "#6750A4")) }
    }
}

/**
 * Each entry object also serves as the user object: parseUser reads the same JSON, so the user
 * fields sit beside rank and value. rank defaults to position plus one, so a third entry without
 * "rank" gets 3.
 */
fun parseRanking(json: JSONObject): List<RankingEntry> {
    val items = json.array("items")
    return (0 until items.length()).mapNotNull { idx ->
        items.optJSONObject(idx)?.let { RankingEntry(it.optInt("rank", idx + 1), it.optInt("value"), parseUser(it)) }
    }
}

fun parseUserPage(json: JSONObject): UserPage {
    val comments = json.array("comments")
    val user = json.optJSONObject("user")
    // profile_like is read from inside the user object, not from the top level.
    val profileLike = user?.optJSONObject("profile_like")
    // likesTotal is the first numeric value among three user keys, or 0, and is used only as the
    // last fallback for likeTotal.
    val likesTotal = user?.intAny(arrayOf("profile_likes_total", "likes_total", "profile_likes")) ?: 0
    // liked is true if profile_like reports a positive liked_count or if either top-level flag is
    // true. When profile_like exists, its keys alone decide likeRemaining and likeTotal, because
    // ?: only applies when profileLike is null. Example: profile_like {} gives likeRemaining -1
    // and likeTotal equal to likesTotal, even if the top level has today_remaining 3.
    return UserPage(
        user = parseUser(json.optJSONObject("user")),
        stats = parseUserStats(json.optJSONObject("stats")),
        posts = parsePostList(json.array("posts")),
        comments = (0 until comments.length()).mapNotNull { idx ->
            comments.optJSONObject(idx)?.let { UserComment(it.optInt("id"), it.string("content"), it.stringOrNull("created_at"), it.optInt("post_id"), it.string("post_title")) }
        },
        liked = (profileLike?.optInt("liked_count") ?: 0) > 0 || json.optBoolean("liked") || json.optBoolean("is_liked"),
        likeRemaining = profileLike?.intAny(arrayOf("today_remaining", "remaining", "like_remaining"), -1)
            ?: json.intAny(arrayOf("today_remaining", "like_remaining", "remaining_likes", "remaining"), -1),
        likeTotal = profileLike?.intAny(arrayOf("total_likes", "total", "likes"), likesTotal)
            ?: json.intAny(arrayOf("likes_total", "like_total", "total_likes"), likesTotal),
    )
}

/**
 * betaEnabled defaults to true when absent, while eligibility and ownership default to false.
 * Application dates are null when missing or blank.
 */
fun parseVerifyStatus(json: JSONObject): VerifyStatus {
    val apps = json.array("applications")
    return VerifyStatus(
        certifications = parseBadges(json.array("certifications")),
        applications = (0 until apps.length()).mapNotNull { idx ->
            apps.optJSONObject(idx)?.let { VerifyApplication(it.optInt("id"), it.string("type"), it.string("status"), it.string("reason"), it.string("proof"), it.stringOrNull("created_at"), it.stringOrNull("reviewed_at")) }
        },
        betaEnabled = json.optBoolean("beta_enabled", true),
        betaEligible = json.optBoolean("beta_eligible"),
        betaOwned = json.optBoolean("beta_owned"),
    )
}

/**
 * siteName falls back to a fixed default name, and the stats, online and links sections each
 * default to empty or zero values when absent.
 */
fun parseAbout(json: JSONObject): AboutData {
    val online = json.array("online")
    val links = json.array("links")
    return AboutData(
        siteName = json.string("site_name", "lxlovo"),
        aboutContent = json.string("about_content"),
        stats = parseStats(json.optJSONObject("stats")),
        online = (0 until online.length()).mapNotNull { idx -> online.optJSONObject(idx)?.let(::parseUser) },
        links = (0 until links.length()).mapNotNull { idx -> links.optJSONObject(idx)?.let { FriendLink(it.optInt("id"), it.string("name"), it.string("url"), it.string("description"), it.string("tag")) } },
    )
}

/**
 * Each section is optional and becomes an empty list when missing.
 */
fun parseSearch(json: JSONObject): SearchResult {
    val users = json.array("users")
    return SearchResult(
        posts = parsePostList(json.array("posts")),
        users = (0 until users.length()).mapNotNull { idx -> users.optJSONObject(idx)?.let(::parseUser) },
        boards = parseBoards(json.array("boards")),
    )
}

/**
 * active takes "liked" first, then "active", then true, through nested optBoolean fallbacks:
 * {"active":false} gives false and {} gives true. remaining is -1 when none of its four keys is
 * present, so -1 rather than 0 marks an absent count.
 */
fun parseProfileLike(json: JSONObject): ProfileLikeResult = ProfileLikeResult(
    active = json.optBoolean("liked", json.optBoolean("active", true)),
    remaining = json.intAny(arrayOf("today_remaining", "remaining", "remaining_today", "left"), -1),
    total = json.intAny(arrayOf("total", "count", "likes", "likes_total", "liked_total"), 0),
    message = json.string("message"),
)

fun parseReportOutcome(json: JSONObject): ReportOutcome {
    // The AI review details can sit under "ai" or "ai_check"; "ai" wins when both are objects.
    val ai = json.optJSONObject("ai") ?: json.optJSONObject("ai_check")
    val message = json.string("message")
    // When ai_checked is absent, it is true if either AI object exists or if ai_status is present
    // at all.
    val aiChecked = json.optBoolean("ai_checked", ai != null || json.has("ai_status"))
    // Without an explicit verdict, only a rejecting AI status counts as failed.
    val aiPassed = when {
        // The checks run in order, and the first present key wins even when it reads false.
        // Example: ai_status "Rejected" lowercases to "rejected" and gives false, while "pending"
        // or "" gives true.
        json.has("ai_passed") -> json.optBoolean("ai_passed")
        json.has("passed") -> json.optBoolean("passed")
        ai?.has("passed") == true -> ai.optBoolean("passed")
        ai?.has("approved") == true -> ai.optBoolean("approved")
        json.has("ai_status") -> json.optString("ai_status").lowercase() !in setOf("rejected", "blocked", "failed")
        else -> true
    }
    // The top-level keys are tried first. Only when all three are blank does the AI object's
    // reason, detail or message apply; otherwise the result is empty text.
    val aiReason = json.stringAny(arrayOf("ai_reason", "reason", "detail")).ifBlank { ai?.stringAny(arrayOf("reason", "detail", "message")).orEmpty() }
    // canAppeal defaults to the opposite of aiPassed, so a failed check can be appealed unless the
    // response says otherwise.
    val canAppeal = json.optBoolean("can_appeal", !aiPassed)
    // report_id wins, then id, then 0 when neither reads as a number.
    val reportId = json.optInt("report_id", json.optInt("id"))
    return ReportOutcome(
        message = message,
        aiChecked = aiChecked,
        aiPassed = aiPassed,
        detail = aiReason,
        canAppeal = canAppeal,
        reportId = reportId,
    )
}
