/*
 * Bundles one user with stats, recent posts, check-in state, rewards and unread notification and
 * message counts.
 */
package com.quanevan.lxlovo.top.data

/**
 * The last four properties default to empty lists or zero, so callers may leave them out.
 */
data class MeData(
    val user: User,
    val stats: UserStats,
    val recentPosts: List<Post>,
    val checkedInToday: Boolean,
    val checkinRewards: List<CheckinReward>,
    val unreadNotifications: Int,
    val unreadMessages: Int,
    val checkinHistory: List<CheckinRecord> = emptyList(),
    val certifications: List<Badge> = emptyList(),
    val pendingApplications: Int = 0,
    val restrictions: List<AccountRestriction> = emptyList(),
)
