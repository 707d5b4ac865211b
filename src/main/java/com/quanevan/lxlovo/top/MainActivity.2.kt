package com.quanevan.lxlovo.top

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.ApiException
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.UpdateInfo
import com.quanevan.lxlovo.top.data.UpdateRepository
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.notify.MessageService
import com.quanevan.lxlovo.top.ui.UpdateFlowDialog
import com.quanevan.lxlovo.top.ui.screens.HomeScreen
import com.quanevan.lxlovo.top.ui.screens.PostsScreen
import com.quanevan.lxlovo.top.ui.screens.ProfileScreen
import com.quanevan.lxlovo.top.util.openUrl
import com.quanevan.lxlovo.top.work.CheckinReminderScheduler
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun LxlovoApp(onExit: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs(context) }
    val api = remember { ApiClient(context) }
    val updateRepository = remember { UpdateRepository() }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var currentUser by remember { mutableStateOf<User?>(null) }
    var me by remember { mutableStateOf<MeData?>(null) }
    var meLoading by remember { mutableStateOf(false) }
    // These hold plain remember state, so the route and back stack are lost on configuration
    // change, while tab is saved.
    var route by remember { mutableStateOf<Route>(Route.Main) }
    val backStack = remember { mutableStateListOf<Route>() }
    var backNavigation by remember { mutableStateOf(false) }
    var boardFilter by remember { mutableIntStateOf(0) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // 持久化底部导航 Tab 名称
    var tab by rememberSaveable { mutableStateOf(MainTab.Home.name) }
    // These hold where to go after a successful login while Auth is shown.
    var pendingRoute by remember { mutableStateOf<Route?>(null) }
    var pendingTab by remember { mutableStateOf<MainTab?>(null) }
    var checkingUpdate by remember { mutableStateOf(false) }
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    var showUpdate by remember { mutableStateOf(false) }

    // The service starts only if the user grants the permission. A denial leaves it stopped.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) MessageService.start(context)
    }


    LaunchedEffect(Unit) {
        // 注册签到提醒
        CheckinReminderScheduler.schedule(context)
    }

    fun loadMe() {
        // When logged out, the state is cleared synchronously and no request is made.
        if (!prefs.isLoggedIn()) {
            currentUser = null
            me = null
            return
        }
        meLoading = true
        scope.launch {
            try {
                val data = api.me()
                me = data
                currentUser = data.user
            } catch (error: Exception) {
                // Only a 401 drops the stored login. Other failures keep the current user and me
                // unchanged.
                if (error is ApiException && error.statusCode == 401) {
                    prefs.clearAuth()
                    currentUser = null
                    me = null
                }
            } finally {
                // The loading flag is reset whatever the outcome, including a 401.
                meLoading = false
            }
        }
    }

    fun navigate(target: Route) {
        // Navigating to the current route does not push a duplicate entry.
        if (target == route) return
        // backNavigation tells RouteContent which direction the last change went.
        backNavigation = false
        backStack.add(route)
        route = target
    }

    fun goBack() {
        backNavigation = true
        // An empty back stack falls back to Main.
        route = try {
            if (backStack.isNotEmpty()) backStack.removeAt(backStack.lastIndex) else Route.Main
        } catch (_: Throwable) {
            Route.Main
        }
    }

    // This handler is enabled only off the main route, and MainShell's is enabled only on it, so
    // exactly one of them takes each back press.
    BackHandler(enabled = route != Route.Main) { goBack() }


    fun requireLogin(targetRoute: Route? = null, targetTab: MainTab? = null) {
        if (currentUser != null) {
            targetRoute?.let { navigate(it) }
            targetTab?.let { tab = it.name }
            return
        }
        // A null target falls back to Main, so completeAuth always has a route to land on.
        pendingRoute = targetRoute ?: Route.Main
        pendingTab = targetTab
        navigate(Route.Auth)
    }

    fun ensureBackgroundMessaging() {
        if (prefs.isLoggedIn() && prefs.backgroundNotifications) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the service
            // is started directly.
            val needsPermission = Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            if (needsPermission) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                MessageService.start(context)
            }
        }
    }

    fun setBackgroundMessaging(enabled: Boolean) {
        // The preference is written first because ensureBackgroundMessaging reads it back.
        prefs.backgroundNotifications = enabled
        if (enabled) ensureBackgroundMessaging() else MessageService.stop(context)
    }

    fun checkForUpdate(manual: Boolean) {
        // A second request while a check is running is ignored.
        if (checkingUpdate) return
        scope.launch {
            checkingUpdate = true
            try {
                val result = updateRepository.check(132, "1.5.2")
                // The browser default from the server is applied on every successful check, before
                // the early returns, so it takes effect even when no update is offered.
                prefs.applyBrowserDefault(result.inAppBrowserDefault)
                val latestRelease = result.latest
                if (!result.updateAvailable || latestRelease == null) {
                    if (manual) snackbar.showSnackbar("当前已是最新版本。")
                    return@launch
                }
                // Automatic checks hide a release whose version code is at or below the one the
                // user chose to skip, unless the server marks it as forced. Manual checks always
                // show the dialog.
                val skipped = !manual && !result.forceUpdate && prefs.skippedVersionCode >= latestRelease.versionCode
                if (skipped) {
                    if (manual) snackbar.showSnackbar("当前已是最新版本。")
                    return@launch
                }
                updateInfo = result
                showUpdate = true
            } catch (error: Exception) {
                if (manual) snackbar.showSnackbar(error.message ?: "检查更新失败。")
            } finally {
                checkingUpdate = false
            }
        }
    }

    // The back stack is rebuilt so that back from the target returns to Main rather than to Auth.
    // For example, onLogin leaves the target at Main with the Profile tab, so the stack ends up
    // empty.
    fun completeAuth(user: User?, message: String) {
        currentUser = user
        me = null
        val target = pendingRoute ?: Route.Main
        val targetTab = pendingTab
        backStack.clear()
        if (target != Route.Main) backStack.add(Route.Main)
        route = target
        targetTab?.let { tab = it.name }
        pendingRoute = null
        pendingTab = null
        // me was just cleared, so it is fetched again for the new session.
        loadMe()
        ensureBackgroundMessaging()
        if (message.isNotBlank()) scope.launch { snackbar.showSnackbar(message) }
    }

    // A failed server logout is ignored. Local session state, the back stack and the message
    // service are cleared regardless.
    fun logout() {
        scope.launch {
            try {
                api.logout()
            } catch (_: Exception) {
            }
            currentUser = null
            me = null
            backStack.clear()
            route = Route.Main
            tab = MainTab.Home.name
            MessageService.stop(context)
            snackbar.showSnackbar("已退出登录")
        }
    }

    // loadMe only launches its request, so the 1.4 s delay does not wait for it to finish.
    LaunchedEffect(Unit) {
        loadMe()
        delay(1400)
        ensureBackgroundMessaging()
        checkForUpdate(manual = false)
    }


    // MainShell stays composed underneath every route and the route overlay paints an opaque
    // background over it, so the tabs keep their state while a route is open.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        MainShell(
            api = api,
            prefs = prefs,
            tab = MainTab.valueOf(tab),
            currentUser = currentUser,
            me = me,
            meLoading = meLoading,
            unreadCount = me?.unreadNotifications ?: 0,
            reloadKey = reloadKey,
            boardFilter = boardFilter,
            snackbar = snackbar,
            isMainRoute = route == Route.Main,
            onInitialLoaded = onExit,
            onTab = {
                tab = it.name
                if (it == MainTab.Profile && currentUser == null && prefs.isLoggedIn()) loadMe()
            },
            onRefresh = { reloadKey += 1; if (tab == MainTab.Profile.name) loadMe() },
            onSearch = { navigate(Route.Search) },
            onNotifications = { if (currentUser == null) requireLogin(targetRoute = Route.Notifications) else navigate(Route.Notifications) },
            onSettings = { navigate(Route.Settings) },
            onEditProfile = { requireLogin(targetRoute = Route.ProfileEdit) },
            onFavorites = { requireLogin(targetRoute = Route.Favorites) },
            onMyPosts = { requireLogin(targetRoute = Route.MyPosts) },
            onBoards = { navigate(Route.Boards) },
            onOnline = { navigate(Route.Online) },
            onAbout = { navigate(Route.About) },
            onRanking = { navigate(Route.Ranking) },
            onShop = { navigate(Route.Shop) },
            onLevels = { navigate(Route.Levels) },
            onInvite = { navigate(Route.Invite) },
            onCompose = { requireLogin(targetRoute = Route.ComposePost) },
            onPostClick = { navigate(Route.PostDetail(it)) },
            onUserClick = { navigate(Route.UserProfile(it)) },
            onBoardClick = { boardFilter = it; tab = MainTab.Articles.name },
            onAllBoards = { navigate(Route.Boards) },
            onViewAllPosts = { tab = MainTab.Articles.name },
            onLogin = { requireLogin(targetRoute = Route.Main, targetTab = MainTab.Profile) },
            onOpenMessages = { if (currentUser == null) requireLogin(targetRoute = Route.Messages) else navigate(Route.Messages) },
            onRefreshMe = ::loadMe,
            onUserUpdated = { currentUser = it },
            onOpenFollows = { userId, type -> navigate(Route.Follows(userId, type)) },
        )

        // The entering screen slides in from a tenth of its width, and the exiting one slides out
        // by a twelfth.
        AnimatedVisibility(
            visible = route != Route.Main,
            enter = fadeIn(animationSpec = tween(180)) + slideInHorizontally(animationSpec = tween(220)) { it / 10 },
            exit = fadeOut(animationSpec = tween(120)) + slideOutHorizontally(animationSpec = tween(160)) { it / 12 },
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                RouteContent(
                    route, backNavigation, api, prefs, scope, { navigate(it) }, { tab = it }, { goBack() }, context, notificationPermissionLauncher, ::openUrl,
                    snackbar, updateRepository, { checkForUpdate(it) }, { currentUser = it }, { me = it }, { reloadKey += 1 }, { boardFilter = it }, { reloadKey += 1 }, backStack,
                    currentUser, me, pendingRoute, pendingTab, ::loadMe, { requireLogin(targetRoute = it) }, { setBackgroundMessaging(it) }, ::completeAuth, ::logout,
                )
            }
        }
    }

    val effectiveUpdate = updateInfo
    // Copying to a local allows the smart cast to non-null.
    if (showUpdate && effectiveUpdate != null) {
        UpdateFlowDialog(
            info = effectiveUpdate,
            onDismiss = { skip ->
                if (skip) updateInfo?.latest?.let { prefs.skippedVersionCode = it.versionCode }
                showUpdate = false
            },
            onOpenPage = { url -> openUrl(context, url, prefs.useInAppBrowser) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainShell(
    api: ApiClient,
    prefs: AppPrefs,
    tab: MainTab,
    currentUser: User?,
    me: MeData?,
    meLoading: Boolean,
    unreadCount: Int,
    reloadKey: Int,
    boardFilter: Int,
    snackbar: SnackbarHostState,
    isMainRoute: Boolean,
    onInitialLoaded: () -> Unit,
    onTab: (MainTab) -> Unit,
    onRefresh: () -> Unit,
    onSearch: () -> Unit,
    onNotifications: () -> Unit,
    onSettings: () -> Unit,
    onEditProfile: () -> Unit,
    onFavorites: () -> Unit,
    onMyPosts: () -> Unit,
    onBoards: () -> Unit,
    onOnline: () -> Unit,
    onAbout: () -> Unit,
    onRanking: () -> Unit,
    onShop: () -> Unit,
    onLevels: () -> Unit,
    onInvite: () -> Unit,
    onCompose: () -> Unit,
    onPostClick: (Int) -> Unit,
    onUserClick: (Int) -> Unit,
    onBoardClick: (Int) -> Unit,
    onAllBoards: () -> Unit,
    onViewAllPosts: () -> Unit,
    onLogin: () -> Unit,
    onOpenMessages: () -> Unit,
    onRefreshMe: () -> Unit,
    onUserUpdated: (User) -> Unit,
    onOpenFollows: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    // 当处于主页面且不在首页Tab时，按返回键回到首页而不是退出App
    BackHandler(enabled = isMainRoute) {
        if (tab != MainTab.Home) {
            onTab(MainTab.Home)
        } else {
            // The context may not be an Activity, and a finishing Activity is not finished twice.
            val activity = context as? Activity
            if (activity != null && !activity.isFinishing) {
                activity.finish()
            }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { MainTopBarTitle(tab) },
                actions = { MainTopBarActions(onSearch, onRefresh) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                ),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                MainNavItems(tab, onTab)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (tab != MainTab.Profile) {
                // The compose button is hidden on the Profile tab.
                ExtendedFloatingActionButton(
                    text = { Text(composeFabText) },
                    icon = { Icon(composeFabIcon, contentDescription = null) },
                    onClick = onCompose,
                )
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // 切换 tab 时使用透明度淡入淡出过渡
            val homeAlpha by animateFloatAsState(
                targetValue = if (tab == MainTab.Home) 1f else 0f,
                animationSpec = tween(150), label = "homeAlpha"
            )
            val articlesAlpha by animateFloatAsState(
                targetValue = if (tab == MainTab.Articles) 1f else 0f,
                animationSpec = tween(150), label = "articlesAlpha"
            )
            val profileAlpha by animateFloatAsState(
                targetValue = if (tab == MainTab.Profile) 1f else 0f,
                animationSpec = tween(150), label = "profileAlpha"
            )

            HomeScreen(
                client = api,
                reloadKey = reloadKey,
                onPostClick = onPostClick,
                onUserClick = onUserClick,
                onBoardClick = { onBoardClick(it.id) },
                onAllBoards = onAllBoards,
                onViewAllPosts = onViewAllPosts,
                onOpenUrl = { url -> openUrl(context, if (url.startsWith("http://") || url.startsWith("https://")) url else "https://forum.example/${url.trimStart('/')}", prefs.useInAppBrowser) },
                onInitialLoaded = onInitialLoaded,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = homeAlpha }
                    .zIndex(if (tab == MainTab.Home) 1f else 0f),
            )

            PostsScreen(
                client = api,
                reloadKey = reloadKey,
                boardFilterId = boardFilter,
                onBoardClick = onBoardClick,
                onPostClick = onPostClick,
                onUserClick = onUserClick,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = articlesAlpha }
                    .zIndex(if (tab == MainTab.Articles) 1f else 0f),
            )

            Box(modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = profileAlpha }
                .zIndex(if (tab == MainTab.Profile) 1f else 0f),
                contentAlignment = Alignment.TopStart) {
                ProfileScreen(
                    client = api,
                    user = currentUser,
                    data = me,
                    loading = meLoading,
                    loggedIn = prefs.isLoggedIn(),
                    onLogin = onLogin,
                    onNotifications = onNotifications,
                    onMessages = onOpenMessages,
                    onSettings = onSettings,
                    onEditProfile = onEditProfile,
                    onFavorites = onFavorites,
                    onMyPosts = onMyPosts,
                    onBoards = onBoards,
                    onOnline = onOnline,
                    onAbout = onAbout,
                    onRanking = onRanking,
                    onShop = onShop,
                    onLevels = onLevels,
                    onInvite = onInvite,
                    onOpenFollows = onOpenFollows,
                    onPostClick = onPostClick,
                    onUserClick = onUserClick,
                    onUserUpdated = onUserUpdated,
                    onRefreshMe = onRefreshMe,
                )
            }
        }
    }
}
