/*
 * Bundles the arguments for one MainShell call: an ApiClient, AppPrefs, the current tab, user and
 * me data, several counters and flags, a SnackbarHostState and a long list of callbacks. Because
 * it implements a composable function type, it can be passed wherever such content is expected,
 * and invoking it makes the MainShell call. Nothing is computed here; the stored values are passed
 * through in constructor order.
 */
package com.quanevan.lxlovo.top

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User

// Composable lambda that forwards the captured state to the main shell.
class MainShellContent(
    private val client: ApiClient,
    private val prefs: AppPrefs,
    private val tab: MainTab,
    private val user: User,
    private val me: MeData,
    private val meLoading: Boolean,
    private val unreadCount: Int,
    private val reloadKey: Int,
    private val boardFilter: Int,
    private val snackbarState: SnackbarHostState,
    private val isMainRoute: Boolean,
    private val onInitialLoaded: () -> Any?,
    private val onTab: (Any?) -> Any?,
    private val onRefresh: () -> Any?,
    private val onSearch: () -> Any?,
    private val onNotifications: () -> Any?,
    private val onSettings: () -> Any?,
    private val onEditProfile: () -> Any?,
    private val onFavorites: () -> Any?,
    private val onMyPosts: () -> Any?,
    private val onBoards: () -> Any?,
    private val onOnline: () -> Any?,
    private val onAbout: () -> Any?,
    private val onRanking: () -> Any?,
    private val onShop: () -> Any?,
    private val onLevels: () -> Any?,
    private val onInvite: () -> Any?,
    private val onCompose: () -> Any?,
    private val onPostClick: (Any?) -> Any?,
    private val onUserClick: (Any?) -> Any?,
    private val onBoardClick: (Any?) -> Any?,
    private val onAllBoards: () -> Any?,
    private val onViewAllPosts: () -> Any?,
    private val onLogin: () -> Any?,
    private val onOpenMessages: () -> Any?,
    private val onRefreshMe: () -> Any?,
    private val onUserUpdated: (Any?) -> Any?,
    private val onOpenFollows: (Any?, Any?) -> Any?,
    private val value38: Int,
    private val value39: Int,
    private val value40: Int,
    private val value41: Int,
) : @Composable () -> Unit {
    // Arguments follow MainShell's parameter order exactly. Most callbacks share the type
    // () -> Any?, so swapping two still compiles but wires the wrong action.
    @Composable
    override fun invoke() {
        // Each stored callback is wrapped in a fresh lambda that forwards its arguments, so the
        // one-argument callbacks receive it and onOpenFollows receives both a and b.
        MainShell(client, prefs, tab, user, me, meLoading, unreadCount, reloadKey, boardFilter, snackbarState, isMainRoute, { onInitialLoaded() }, { onTab(it) }, { onRefresh() }, { onSearch() }, { onNotifications() }, { onSettings() }, { onEditProfile() }, { onFavorites() }, { onMyPosts() }, { onBoards() }, { onOnline() }, { onAbout() }, { onRanking() }, { onShop() }, { onLevels() }, { onInvite() }, { onCompose() }, { onPostClick(it) }, { onUserClick(it) }, { onBoardClick(it) }, { onAllBoards() }, { onViewAllPosts() }, { onLogin() }, { onOpenMessages() }, { onRefreshMe() }, { onUserUpdated(it) }, { a, b -> onOpenFollows(a, b) })
    }
}
