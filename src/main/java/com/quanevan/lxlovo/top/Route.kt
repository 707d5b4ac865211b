/*
 * Lists every screen destination as a sealed hierarchy, so a when over Route can be exhaustive;
 * screens without arguments are singleton data objects, and screens needing input are data classes
 * whose value equality compares their fields.
 */
package com.quanevan.lxlovo.top

sealed interface Route {
    data object Main : Route
    data object Auth : Route
    data class PostDetail(val id: Int) : Route
    data object Ranking : Route
    data object Shop : Route
    data object Online : Route
    data object Account : Route
    data object About : Route
    data object Settings : Route
    data object Legal : Route
    data object UpdateLog : Route
    data object Favorites : Route
    data object ComposePost : Route
    data class EditPost(val id: Int) : Route
    data object MyPosts : Route
    data object Messages : Route
    data class Thread(val userId: Int) : Route
    data object Search : Route
    data class SearchQuery(val query: String) : Route
    data class UserProfile(val id: Int) : Route
    data object Levels : Route
    data object Boards : Route
    data object Verify : Route
    data object Notifications : Route
    data object NotificationSettings : Route
    /**
     * Carries a user id and a free-form type string; nothing here limits which type values are
     * accepted.
     */
    data class Follows(val id: Int, val type: String) : Route
    data object ProfileEdit : Route
    data object Invite : Route
}
