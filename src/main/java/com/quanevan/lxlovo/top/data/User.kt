/*
 * Holds one user's profile, level progress, social counts, notification and visibility switches,
 * VIP details and moderation state as a single immutable value with no logic of its own. Because
 * every property has a default, a User can be built from any subset of fields, and changes go
 * through the generated copy().
 */
package com.quanevan.lxlovo.top.data

/**
 * Defaults describe an ordinary user: status "active", multiplier 1, all notify and show flags
 * true, counts zero, and the date strings null. Generated equals compares every property,
 * including the badges list.
 */
data class User(
    val id: Int = 0,
    val username: String = "",
    val avatarUrl: String = "",
    val bio: String = "",
    val level: Int = 0,
    val levelName: String = "",
    val levelColor: String = "#79747E",
    val levelProgress: Int = 0,
    val exp: Int = 0,
    val toNext: Int = 0,
    val badges: List<Badge> = emptyList(),
    val isAdmin: Boolean = false,
    val email: String = "",
    val emailVerified: Boolean = false,
    val coins: Int = 0,
    val checkinStreak: Int = 0,
    val lastCheckinDate: String? = null,
    val createdAt: String? = null,
    val online: Boolean = false,
    val showOfficialBadge: Boolean = true,
    val notifyComment: Boolean = true,
    val notifyMention: Boolean = true,
    val notifyMessage: Boolean = true,
    val notifySystem: Boolean = true,
    val notifyEmail: Boolean = true,
    val followersCount: Int = 0,
    val followingCount: Int = 0,
    val isFollowing: Boolean = false,
    val canViewFollowing: Boolean = true,
    val canViewFollowers: Boolean = true,
    val showFollowing: Boolean = true,
    val showFollowers: Boolean = true,
    val showFavorites: Boolean = true,
    val vipType: String = "none",
    val vipLabel: String = "",
    val vipActive: Boolean = false,
    val vipColor: String = "",
    val vipNameColor: String = "",
    val vipMultiplier: Int = 1,
    val vipPermanent: Boolean = false,
    val vipRemainingDays: Int = 0,
    val inviteCode: String = "",
    val displayBadgeId: Int = 0,
    val status: String = "active",
    val banReason: String = "",
    val bannedUntil: String? = null,
    val muteReason: String = "",
    val mutedUntil: String? = null,
    val isMuted: Boolean = false
)
