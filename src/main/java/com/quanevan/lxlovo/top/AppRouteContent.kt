/*
 * Composes the screen for one navigation Route and wires every screen callback into navigation,
 * session and update state held elsewhere. An instance keeps references to shared snapshot states
 * (back stack, current route, current user, tab, reload counter, board filter, update flags) and
 * is invoked as a composable lambda with the AnimatedContentScope and the route to draw. Screens
 * push routes through navigate, pop through goBack, and reach sign-in-only destinations through
 * requireLogin, which also receives the pending route and tab states. Each call gets the same
 * state objects, so they all act on one back stack and one route. Flows that change the user or
 * content re-run loadMe, and some also clear the stack and bump the reload counter.
 */
package com.quanevan.lxlovo.top

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.UpdateInfo
import com.quanevan.lxlovo.top.data.UpdateRepository
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.screens.AboutScreen
import com.quanevan.lxlovo.top.ui.screens.AccountScreen
import com.quanevan.lxlovo.top.ui.screens.AuthScreen
import com.quanevan.lxlovo.top.ui.screens.BoardsScreen
import com.quanevan.lxlovo.top.ui.screens.ComposePostScreen
import com.quanevan.lxlovo.top.ui.screens.FollowListScreen
import com.quanevan.lxlovo.top.ui.screens.InviteScreen
import com.quanevan.lxlovo.top.ui.screens.LegalScreen
import com.quanevan.lxlovo.top.ui.screens.LevelsScreen
import com.quanevan.lxlovo.top.ui.screens.MessageThreadScreen
import com.quanevan.lxlovo.top.ui.screens.MessagesScreen
import com.quanevan.lxlovo.top.ui.screens.NotificationSettingsScreen
import com.quanevan.lxlovo.top.ui.screens.NotificationsScreen
import com.quanevan.lxlovo.top.ui.screens.OnlineScreen
import com.quanevan.lxlovo.top.ui.screens.PostCollectionScreen
import com.quanevan.lxlovo.top.ui.screens.PostDetailScreen
import com.quanevan.lxlovo.top.ui.screens.ProfileEditScreen
import com.quanevan.lxlovo.top.ui.screens.RankingScreen
import com.quanevan.lxlovo.top.ui.screens.SearchScreen
import com.quanevan.lxlovo.top.ui.screens.SettingsScreen
import com.quanevan.lxlovo.top.ui.screens.ShopScreen
import com.quanevan.lxlovo.top.ui.screens.UpdateLogScreen
import com.quanevan.lxlovo.top.ui.screens.UserProfileScreen
import com.quanevan.lxlovo.top.ui.screens.VerifyScreen
import com.quanevan.lxlovo.top.util.openUrl

import kotlinx.coroutines.CoroutineScope

// Content of the app's route AnimatedContent: picks the screen for the current route.
internal class AppRouteContent(
    private val api: ApiClient,
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    private val tabState: MutableState<String>,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val snackbar: SnackbarHostState,
    private val updateRepository: UpdateRepository,
    private val backStack: SnapshotStateList<Route>,
    private val currentUserState: MutableState<User?>,
    private val meState: MutableState<MeData?>,
    private val pendingRouteState: MutableState<Route?>,
    private val pendingTabState: MutableState<MainTab?>,
    private val routeState: MutableState<Route>,
    private val meLoadingState: MutableState<Boolean>,
    private val backNavigationState: MutableState<Boolean>,
    private val reloadKeyState: MutableIntState,
    private val boardFilterState: MutableIntState,
    private val checkingUpdateState: MutableState<Boolean>,
    private val updateInfoState: MutableState<UpdateInfo?>,
    private val showUpdateState: MutableState<Boolean>
) : @Composable (AnimatedContentScope, Route) -> Unit {
    /**
     * AnimatedContent calls this for each route it is drawing, and during a transition the
     * outgoing and incoming routes are composed together. Each branch therefore only reads state
     * while composing; every mutation happens inside a callback that runs later.
     */
    @Composable
    override operator fun invoke(animatedContentScope: AnimatedContentScope, route: Route) {
        when (route) {
            // Nothing is emitted for Route.Main here; several callbacks below return to the main
            // view by setting routeState to Route.Main.
            Route.Main -> Unit
            // Whatever follows a successful login is decided inside authCallback, which gets the
            // session, pending-route, pending-tab, notification-permission and snackbar states;
            // this branch only supplies back and legal-page navigation.
            Route.Auth -> AuthScreen(
                api = api,
                onAuthed = authCallback(
                    backStack = backStack,
                    scope = scope,
                    currentUserState = currentUserState,
                    meState = meState,
                    pendingRouteState = pendingRouteState,
                    pendingTabState = pendingTabState,
                    routeState = routeState,
                    tabState = tabState,
                    prefs = prefs,
                    meLoadingState = meLoadingState,
                    api = api,
                    context = context,
                    notificationPermissionLauncher = notificationPermissionLauncher,
                    snackbar = snackbar
                ),
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenLegal = { navigate(backStack, routeState, backNavigationState, Route.Legal) }
            )

            is Route.PostDetail -> {
                // The id is taken once and used for the screen itself, while the login redirect
                // rebuilds Route.PostDetail from route.id as the target it hands to requireLogin.
                val postId = route.id
                // onEdit always goes through requireLogin, even with a user present, and
                // requireLogin gets currentUserState to decide. onChanged clears the whole back
                // stack before setting the route to Main, bumps the reload counter and reloads the
                // me data. The counter only ever increments, so each change yields a new value,
                // for example 3 becomes 4, for anything keyed on it.
                PostDetailScreen(
                    api = api,
                    prefs = prefs,
                    postId = postId,
                    currentUser = currentUserState.value,
                    onBack = { goBack(backStack, backNavigationState, routeState) },
                    onRequireAuth = {
                        requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.PostDetail(route.id))
                    },
                    onOpenUser = { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) },
                    onOpenPost = { navigate(backStack, routeState, backNavigationState, Route.PostDetail(it)) },
                    onEdit = { requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.EditPost(it)) },
                    onChanged = {
                        backStack.clear()
                        routeState.value = Route.Main
                        reloadKeyState.intValue += 1
                        loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
                    }
                )
            }

            is Route.UserProfile -> UserProfileScreen(
                api = api,
                userId = route.id,
                currentUserId = currentUserState.value?.id,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenPost = { navigate(backStack, routeState, backNavigationState, Route.PostDetail(it)) },
                onMessage = {
                    if (currentUserState.value == null) {
                        // With no signed-in user, the requested Thread route is given to
                        // requireLogin as its target instead of being opened.
                        requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.Thread(it))
                    } else {
                        // A signed-in user goes straight to the thread with the given id.
                        navigate(backStack, routeState, backNavigationState, Route.Thread(it))
                    }
                },
                onRequireAuth = {
                    requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.UserProfile(route.id))
                },
                onShowFollows = { id, type -> navigate(backStack, routeState, backNavigationState, Route.Follows(id, type)) },
                onOpenUser = { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) }
            )

            is Route.Follows -> FollowListScreen(api, route.id, route.type, { goBack(backStack, backNavigationState, routeState) }, { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) })
            // onCountChanged is remembered with prefs, scope and api as keys. The state objects it
            // also uses are fixed fields of this instance, and their values are read only when the
            // lambda runs, so they do not need to be keys.
            Route.Notifications -> NotificationsScreen(
                api = api,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenPost = { navigate(backStack, routeState, backNavigationState, Route.PostDetail(it)) },
                onOpenThread = {
                    if (currentUserState.value == null) {
                        // Same login gate as the profile message button: without a user the Thread
                        // route becomes requireLogin's target.
                        requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.Thread(it))
                    } else {
                        // With a user present, the thread opens directly on top of the
                        // notifications screen.
                        navigate(backStack, routeState, backNavigationState, Route.Thread(it))
                    }
                },
                onCountChanged = remember(prefs, scope, api) { { loadMe(prefs, scope, currentUserState, meState, meLoadingState, api) } }
            )

            // The trailing lambda opens a thread and calls navigate with no login check, unlike
            // the profile and notification paths.
            Route.Messages -> MessagesScreen(api, { goBack(backStack, backNavigationState, routeState) }) { navigate(backStack, routeState, backNavigationState, Route.Thread(it)) }
            is Route.Thread -> if (currentUserState.value == null) {
                // A Thread route with no user shows AuthScreen in place instead of pushing
                // Route.Auth. Its onBack sets routeState to Main directly rather than calling
                // goBack, so backStack is left as it was. The keyless remember keeps one lambda
                // while this branch stays composed.
                AuthScreen(
                    api,
                    onAuthed = authCallback(
                        backStack = backStack,
                        scope = scope,
                        currentUserState = currentUserState,
                        meState = meState,
                        pendingRouteState = pendingRouteState,
                        pendingTabState = pendingTabState,
                        routeState = routeState,
                        tabState = tabState,
                        prefs = prefs,
                        meLoadingState = meLoadingState,
                        api = api,
                        context = context,
                        notificationPermissionLauncher = notificationPermissionLauncher,
                        snackbar = snackbar
                    ),
                    onBack = remember { { routeState.value = Route.Main } },
                    onOpenLegal = { navigate(backStack, routeState, backNavigationState, Route.Legal) }
                )
            } else {
                // The non-null assertion depends on the null check just above, which reads the
                // same state during the same composition.
                MessageThreadScreen(api, route.userId, currentUserState.value!!, prefs, { goBack(backStack, backNavigationState, routeState) })
            }

            // Search and SearchQuery are wired the same way. The only difference is the starting
            // query: an empty string here and route.query in the next branch.
            Route.Search -> SearchScreen(
                api = api,
                initialQuery = "",
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenPost = { navigate(backStack, routeState, backNavigationState, Route.PostDetail(it)) },
                onOpenUser = { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) },
                onSearchBoard = remember(tabState) {
                    {
                        // The board filter is set first, then the tab, then the route. By the time
                        // the main view is drawn, the "Articles" tab already has the chosen board
                        // applied.
                        boardFilterState.intValue = it
                        // The tab is chosen by this fixed string value, so it must match the name
                        // the main tab state uses for that tab.
                        tabState.value = "Articles"
                        // Only routeState is reset. backStack is not touched by this hand-off.
                        routeState.value = Route.Main
                    }
                }
            )
            is Route.SearchQuery -> SearchScreen(
                api = api,
                initialQuery = route.query,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenPost = { navigate(backStack, routeState, backNavigationState, Route.PostDetail(it)) },
                onOpenUser = { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) },
                onSearchBoard = remember(tabState) {
                    {
                        // Same board hand-off as for Route.Search. The lambda is keyed only on
                        // tabState, and boardFilterState and routeState are read through fields
                        // when it runs.
                        boardFilterState.intValue = it
                        // Must use the same "Articles" tab name as the other board hand-offs.
                        tabState.value = "Articles"
                        // Leaves backStack unchanged, as in the Search branch.
                        routeState.value = Route.Main
                    }
                }
            )

            // After publishing, the stack is cleared and Main becomes its only entry, then the
            // route jumps to the new post. Example: whatever the stack held, publishing post 9
            // leaves the stack as [Main] and the route as PostDetail(9), so going back from the
            // post lands on Main.
            Route.ComposePost -> ComposePostScreen(
                api = api,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onPublished = { id ->
                    backStack.clear()
                    backStack.add(Route.Main)
                    routeState.value = Route.PostDetail(id)
                    reloadKeyState.intValue += 1
                    loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
                }
            )

            // Guarded inline like Thread: without a user, AuthScreen takes this route's place.
            // Unlike the Thread guard, its onBack here uses goBack.
            Route.NotificationSettings -> if (currentUserState.value == null) {
                // Gets the same authCallback wiring as every other inline sign-in screen in this
                // content.
                AuthScreen(
                    api = api,
                    onAuthed = authCallback(
                        backStack = backStack,
                        scope = scope,
                        currentUserState = currentUserState,
                        meState = meState,
                        pendingRouteState = pendingRouteState,
                        pendingTabState = pendingTabState,
                        routeState = routeState,
                        tabState = tabState,
                        prefs = prefs,
                        meLoadingState = meLoadingState,
                        api = api,
                        context = context,
                        notificationPermissionLauncher = notificationPermissionLauncher,
                        snackbar = snackbar
                    ),
                    onBack = { goBack(backStack, backNavigationState, routeState) },
                    onOpenLegal = { navigate(backStack, routeState, backNavigationState, Route.Legal) }
                )
            } else {
                // The null check above decides this branch, but currentUser is still passed as the
                // nullable state value without an assertion.
                NotificationSettingsScreen(
                    api = api,
                    prefs = prefs,
                    currentUser = currentUserState.value,
                    onBack = { goBack(backStack, backNavigationState, routeState) },
                    onRequestPermission = remember(prefs, context, notificationPermissionLauncher) {
                        // notificationPermissionRequest runs during composition and its return
                        // value becomes the callback. remember runs it again only when prefs,
                        // context or the launcher change.
                        notificationPermissionRequest(prefs, context, notificationPermissionLauncher)
                    },
                    onSaved = remember(prefs, scope, api) {
                        {
                            // The saved user replaces currentUserState first, so every screen
                            // reading it sees the new value at once.
                            currentUserState.value = it
                            // Then loadMe refreshes the me data in the shared coroutine scope.
                            loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
                        }
                    }
                )
            }

            // Sign-in destinations go through requireLogin with themselves as the target: Account,
            // Verify, and the auth button, whose target is Settings so the user returns here.
            // Legal, notification settings and the update log navigate directly. checkingUpdate is
            // read on each composition, so the screen follows a check that is still running.
            Route.Settings -> SettingsScreen(
                api = api,
                prefs = prefs,
                currentUser = currentUserState.value,
                checkingUpdate = checkingUpdateState.value,
                snackbar = snackbar,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenAuth = { requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.Settings) },
                onLogout = { logout(scope, api, backStack, context, snackbar, currentUserState, meState, routeState, tabState) },
                onOpenAccount = { requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.Account) },
                onOpenVerify = { requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, Route.Verify) },
                onOpenLegal = { navigate(backStack, routeState, backNavigationState, Route.Legal) },
                onRequestNotificationPermission = remember(prefs, context, notificationPermissionLauncher) { notificationPermissionRequest(prefs, context, notificationPermissionLauncher) },
                onOpenNotificationSettings = { navigate(backStack, routeState, backNavigationState, Route.NotificationSettings) },
                onCheckUpdate = remember(scope, updateRepository, prefs) {
                    {
                        // checkForUpdate is given the checking flag, the update info and the
                        // show-update flag, so it drives both the settings screen's checking state
                        // and whatever displays showUpdateState. The trailing true is passed
                        // positionally and its meaning is set by checkForUpdate.
                        checkForUpdate(scope, checkingUpdateState, updateRepository, prefs, snackbar, updateInfoState, showUpdateState, true)
                    }
                },
                onOpenUpdateLog = { navigate(backStack, routeState, backNavigationState, Route.UpdateLog) },
                onUserUpdated = remember(prefs, scope, api) {
                    {
                        // Same update order as the other save callbacks: replace the current user,
                        // then reload the me data.
                        currentUserState.value = it
                        loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
                    }
                }
            )

            // Profile editing needs a user. Without one, AuthScreen is shown in place and the
            // route stays ProfileEdit.
            Route.ProfileEdit -> if (currentUserState.value == null) {
                // After a successful sign-in, authCallback decides where to go, given the pending
                // route and tab states.
                AuthScreen(
                    api = api,
                    onAuthed = authCallback(
                        backStack = backStack,
                        scope = scope,
                        currentUserState = currentUserState,
                        meState = meState,
                        pendingRouteState = pendingRouteState,
                        pendingTabState = pendingTabState,
                        routeState = routeState,
                        tabState = tabState,
                        prefs = prefs,
                        meLoadingState = meLoadingState,
                        api = api,
                        context = context,
                        notificationPermissionLauncher = notificationPermissionLauncher,
                        snackbar = snackbar
                    ),
                    onBack = { goBack(backStack, backNavigationState, routeState) },
                    onOpenLegal = { navigate(backStack, routeState, backNavigationState, Route.Legal) }
                )
            } else {
                // Reached only when the check above found a user, which the non-null assertion on
                // currentUser relies on.
                ProfileEditScreen(
                    api = api,
                    currentUser = currentUserState.value!!,
                    onBack = { goBack(backStack, backNavigationState, routeState) },
                    onSaved = remember(prefs, scope, api) {
                        {
                            // Store the edited user before reloading the me data, so the profile
                            // shows the change without waiting for the network.
                            currentUserState.value = it
                            loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
                        }
                    }
                )
            }

            // Account uses the same inline sign-in guard as ProfileEdit and NotificationSettings.
            Route.Account -> if (currentUserState.value == null) {
                // The inline sign-in screen keeps goBack for back navigation, so leaving it pops
                // the stack normally.
                AuthScreen(
                    api = api,
                    onAuthed = authCallback(
                        backStack = backStack,
                        scope = scope,
                        currentUserState = currentUserState,
                        meState = meState,
                        pendingRouteState = pendingRouteState,
                        pendingTabState = pendingTabState,
                        routeState = routeState,
                        tabState = tabState,
                        prefs = prefs,
                        meLoadingState = meLoadingState,
                        api = api,
                        context = context,
                        notificationPermissionLauncher = notificationPermissionLauncher,
                        snackbar = snackbar
                    ),
                    onBack = { goBack(backStack, backNavigationState, routeState) },
                    onOpenLegal = { navigate(backStack, routeState, backNavigationState, Route.Legal) }
                )
            } else {
                // Account always gets a non-null user here, because the branch is chosen only
                // after the null check.
                AccountScreen(
                    api = api,
                    currentUser = currentUserState.value!!,
                    onBack = { goBack(backStack, backNavigationState, routeState) },
                    onChanged = remember(prefs, scope, api) {
                        {
                            // Account changes go through the same replace-then-reload sequence as
                            // the profile and settings saves.
                            currentUserState.value = it
                            loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
                        }
                    },
                    onOpenVerify = { navigate(backStack, routeState, backNavigationState, Route.Verify) }
                )
            }
            // Verify opens directly from this when, while Settings reaches it through requireLogin
            // and Account through plain navigate.
            Route.Verify -> VerifyScreen(api, { goBack(backStack, backNavigationState, routeState) })
            // The trailing lambda opens a user's profile by id.
            Route.Online -> OnlineScreen(api, { goBack(backStack, backNavigationState, routeState) }) { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) }
            // onOpenUrl is remembered on context and prefs and sends every link through
            // openAboutLink.
            Route.About -> AboutScreen(
                api = api,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenUser = { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) },
                onOpenUrl = remember(context, prefs) { { openAboutLink(context, prefs, it) } }
            )
            // Selecting a board uses the same three-step hand-off as search: filter, then the
            // "Articles" tab, then Route.Main.
            Route.Boards -> BoardsScreen(
                api = api,
                currentUser = currentUserState.value,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onBoardSelected = remember(tabState) {
                    {
                        // The filter is written before the route changes, so the main list never
                        // shows without it.
                        boardFilterState.intValue = it
                        // Same fixed tab name as the search hand-offs.
                        tabState.value = "Articles"
                        // backStack is not cleared here. Only the current route returns to Main.
                        routeState.value = Route.Main
                    }
                }
            )
            // One collection screen serves both favorites and the user's posts. The loader,
            // remembered on api, maps a page argument to api.favorites(page), and the title is a
            // fixed string.
            Route.Favorites -> PostCollectionScreen(
                api = api,
                title = "我的收藏",
                loader = remember(api) { { page -> api.favorites(page) } },
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenPost = { navigate(backStack, routeState, backNavigationState, Route.PostDetail(it)) },
                onOpenUser = { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) }
            )
            // Same screen as Favorites, with api.myPosts as the page loader and its own fixed
            // title.
            Route.MyPosts -> PostCollectionScreen(
                api = api,
                title = "我的文章",
                loader = remember(api) { { page -> api.myPosts(page) } },
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onOpenPost = { navigate(backStack, routeState, backNavigationState, Route.PostDetail(it)) },
                onOpenUser = { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) }
            )
            // The legal page gets only api and a back action.
            Route.Legal -> LegalScreen(api, { goBack(backStack, backNavigationState, routeState) })
            // The trailing lambda opens the profile of a user chosen from the ranking.
            Route.Ranking -> RankingScreen(api, { goBack(backStack, backNavigationState, routeState) }) { navigate(backStack, routeState, backNavigationState, Route.UserProfile(it)) }
            // onUserUpdated only replaces currentUserState and does not call loadMe, unlike the
            // profile, account and settings save callbacks. Its keyless remember keeps one lambda
            // while the branch stays composed.
            Route.Shop -> ShopScreen(
                api = api,
                currentUserId = currentUserState.value?.id,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onUserUpdated = remember { { currentUserState.value = it } }
            )
            // With no user, level and exp both fall back to 0, so the screen still gets concrete
            // numbers.
            Route.Levels -> LevelsScreen(
                api = api,
                level = currentUserState.value?.level ?: 0,
                exp = currentUserState.value?.exp ?: 0,
                onBack = { goBack(backStack, backNavigationState, routeState) }
            )
            // Invite gets only api and a back action.
            Route.Invite -> InviteScreen(api, { goBack(backStack, backNavigationState, routeState) })
            is Route.EditPost -> ComposePostScreen(
                api = api,
                editPostId = route.id,
                onBack = { goBack(backStack, backNavigationState, routeState) },
                onPublished = {
                    backStack.clear()
                    backStack.add(Route.Main)
                    routeState.value = Route.PostDetail(it)
                    reloadKeyState.intValue += 1
                    loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
                }
            )
            // UpdateLogScreen reads from updateRepository rather than api, the same source the
            // settings update check uses.
            Route.UpdateLog -> UpdateLogScreen(updateRepository, { goBack(backStack, backNavigationState, routeState) })
        }
    }

    /**
     * Reads prefs.useInAppBrowser each time a link is opened, so a change to that setting applies
     * to the next click without rebuilding the remembered callback.
     */
    private fun openAboutLink(context: Context, prefs: AppPrefs, url: String) {
        openUrl(context, url, prefs.useInAppBrowser)
    }
}
