/*
 * Wraps one private SharedPreferences file holding the auth token and local settings as typed
 * properties. Each getter reads its key with a fixed default, and each setter writes through
 * apply, so later reads on this instance see the value at once while the disk write happens in the
 * background. Recent searches are stored as a single newline-joined string holding at most eight
 * entries.
 */
package com.quanevan.lxlovo.top.data

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {
    /**
     * applicationContext keeps this object from holding on to an Activity passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("lxlovo_app", Context.MODE_PRIVATE)

    /**
     * Setting null makes putString remove the key, the same as clearAuth.
     */
    var authToken: String?
        get() = prefs.getString(KEY_AUTH_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()

    /**
     * A blank token counts as logged out.
     */
    val isLoggedIn: Boolean get() = !authToken.isNullOrBlank()

    var useInAppBrowser: Boolean
        get() = prefs.getBoolean(KEY_IN_APP_BROWSER, true)
        set(value) = prefs.edit().putBoolean(KEY_IN_APP_BROWSER, value).apply()

    /**
     * True only after a value has been written, which tells an explicit choice apart from the
     * default true.
     */
    val hasBrowserPreference: Boolean
        get() = prefs.contains(KEY_IN_APP_BROWSER)

    /**
     * Writes only when no choice exists yet, so it never overrides a stored value.
     */
    fun applyBrowserDefault(value: Boolean) {
        if (!hasBrowserPreference) {
            prefs.edit().putBoolean(KEY_IN_APP_BROWSER, value).apply()
        }
    }
    /**
     * 0 means no version is skipped, and clearSkippedVersion returns to that by removing the key.
     */
    var skippedVersionCode: Int
        get() = prefs.getInt(KEY_SKIPPED_VERSION, 0)
        set(value) = prefs.edit().putInt(KEY_SKIPPED_VERSION, value).apply()

    var backgroundNotifications: Boolean
        get() = prefs.getBoolean(KEY_BACKGROUND_NOTIFICATIONS, true)
        set(value) = prefs.edit().putBoolean(KEY_BACKGROUND_NOTIFICATIONS, value).apply()

    /**
     * Reads 0 when never set.
     */
    var lastNoticeId: Int
        get() = prefs.getInt(KEY_LAST_NOTICE_ID, 0)
        set(value) = prefs.edit().putInt(KEY_LAST_NOTICE_ID, value).apply()

    /** 分享时是否同时复制文章标题（默认开） */
    var copyShareTitle: Boolean
        get() = prefs.getBoolean(KEY_COPY_SHARE_TITLE, true)
        set(value) = prefs.edit().putBoolean(KEY_COPY_SHARE_TITLE, value).apply()

    /** 应用内图标样式（默认 default） */
    var appIconStyle: String
        get() = prefs.getString(KEY_APP_ICON, "default") ?: "default"
        set(value) = prefs.edit().putString(KEY_APP_ICON, value).apply()

    /** 启动插画，默认开，仅本地开关 */
    var splashEnabled: Boolean
        get() = prefs.getBoolean(KEY_SPLASH_ENABLED, true)
        set(value) = prefs.edit().putBoolean(KEY_SPLASH_ENABLED, value).apply()

    /** 签到提醒与触达渠道 */
    var checkinReminderEnabled: Boolean
        get() = prefs.getBoolean(KEY_CHECKIN_REMINDER, false)
        set(value) = prefs.edit().putBoolean(KEY_CHECKIN_REMINDER, value).apply()

    /** 每日签到提醒时间（本地 00:00 起的分钟数，默认 08:00） */
    var checkinReminderMinutes: Int
        get() = prefs.getInt(KEY_CHECKIN_REMINDER_MINUTES, 8 * 60)
        set(value) = prefs.edit().putInt(KEY_CHECKIN_REMINDER_MINUTES, value).apply()

    /**
     * The app channel defaults to on.
     */
    var checkinReminderApp: Boolean
        get() = prefs.getBoolean(KEY_CHECKIN_REMINDER_APP, true)
        set(value) = prefs.edit().putBoolean(KEY_CHECKIN_REMINDER_APP, value).apply()

    /**
     * The email channel defaults to off.
     */
    var checkinReminderEmail: Boolean
        get() = prefs.getBoolean(KEY_CHECKIN_REMINDER_EMAIL, false)
        set(value) = prefs.edit().putBoolean(KEY_CHECKIN_REMINDER_EMAIL, value).apply()

    /** 聊天显示开关——对方头像、自己头像、气泡时间 */
    var chatShowOtherAvatar: Boolean
        get() = prefs.getBoolean(KEY_CHAT_OTHER_AVATAR, true)
        set(value) = prefs.edit().putBoolean(KEY_CHAT_OTHER_AVATAR, value).apply()

    var chatShowSelfAvatar: Boolean
        get() = prefs.getBoolean(KEY_CHAT_SELF_AVATAR, true)
        set(value) = prefs.edit().putBoolean(KEY_CHAT_SELF_AVATAR, value).apply()

    var chatShowTime: Boolean
        get() = prefs.getBoolean(KEY_CHAT_SHOW_TIME, true)
        set(value) = prefs.edit().putBoolean(KEY_CHAT_SHOW_TIME, value).apply()

    /**
     * Splits the stored string on newlines, trims each entry, drops empty ones and keeps the first
     * eight, newest first as addRecentSearch writes them; a missing key yields an empty list.
     */
    val recentSearches: List<String>
        get() = prefs.getString(KEY_RECENT_SEARCHES, "")
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.take(8)
            .orEmpty()

    /**
     * Blank queries are ignored, and newlines become spaces so one query cannot split into two
     * entries. Older duplicates are matched ignoring case and removed, and the new query goes
     * first, e.g. stored [Kotlin, java] plus " JAVA " becomes [JAVA, Kotlin].
     */
    fun addRecentSearch(query: String) {
        val clean = query.trim().replace('\n', ' ')
        if (clean.isEmpty()) return
        val next = listOf(clean) + recentSearches.filterNot { it.equals(clean, ignoreCase = true) }
        prefs.edit().putString(KEY_RECENT_SEARCHES, next.take(8).joinToString("\n")).apply()
    }

    fun clearRecentSearches() {
        prefs.edit().remove(KEY_RECENT_SEARCHES).apply()
    }

    /**
     * Removes only the token; every other setting stays.
     */
    fun clearAuth() {
        prefs.edit().remove(KEY_AUTH_TOKEN).apply()
    }

    fun clearSkippedVersion() {
        prefs.edit().remove(KEY_SKIPPED_VERSION).apply()
    }

    /**
     * These strings are the stored key names, so renaming one makes its saved value unreadable.
     */
    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_IN_APP_BROWSER = "use_in_app_browser"
        private const val KEY_SKIPPED_VERSION = "skipped_version_code"
        private const val KEY_BACKGROUND_NOTIFICATIONS = "background_notifications"
        private const val KEY_LAST_NOTICE_ID = "last_notice_id"
        private const val KEY_COPY_SHARE_TITLE = "copy_share_title"
        private const val KEY_APP_ICON = "app_icon_style"
        private const val KEY_SPLASH_ENABLED = "splash_enabled"
        private const val KEY_RECENT_SEARCHES = "recent_searches"
        private const val KEY_CHECKIN_REMINDER = "checkin_reminder"
        private const val KEY_CHECKIN_REMINDER_MINUTES = "checkin_reminder_minutes"
        private const val KEY_CHECKIN_REMINDER_APP = "checkin_reminder_app"
        private const val KEY_CHECKIN_REMINDER_EMAIL = "checkin_reminder_email"
        private const val KEY_CHAT_OTHER_AVATAR = "chat_show_other_avatar"
        private const val KEY_CHAT_SELF_AVATAR = "chat_show_self_avatar"
        private const val KEY_CHAT_SHOW_TIME = "chat_show_time"
    }
}
