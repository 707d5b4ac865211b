/*
 * Runs the whole UI in one activity. MainActivity lays a splash over LxlovoApp and removes it once
 * the app reports ready and a minimum time has passed. LxlovoApp holds the app-level state (user,
 * profile data, route, back stack, tab, pending login target, update info) and turns it into
 * callbacks. MainShell draws the three-tab scaffold from those values. A route other than
 * Route.Main is drawn as a full-screen layer above the shell, which stays composed underneath.
 * Small local functions bind the shared state holders and forward to same-named top-level
 * functions, so the shell and the route screens write the same state.
 */
package com.quanevan.lxlovo.top

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.UpdateInfo
import com.quanevan.lxlovo.top.data.UpdateRepository
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.notify.MessageService
import com.quanevan.lxlovo.top.ui.LxlovoTheme
import com.quanevan.lxlovo.top.ui.UpdateFlowDialog
import com.quanevan.lxlovo.top.ui.screens.HomeScreen
import com.quanevan.lxlovo.top.ui.screens.PostsScreen
import com.quanevan.lxlovo.top.ui.screens.ProfileScreen
import com.quanevan.lxlovo.top.util.AppIconManager
import com.quanevan.lxlovo.top.util.openUrl
import com.quanevan.lxlovo.top.work.CheckinReminderScheduler
import kotlinx.coroutines.delay

/**
 * Single activity; everything is set up in onCreate, with the splash timing kept in remembered
 * state inside setContent.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Applies the icon style read from preferences each time the activity is created, before
        // any content is set.
        AppIconManager.apply(this, AppPrefs(this).appIconStyle)
        setContent {
            LxlovoTheme {
                val prefs = remember { AppPrefs(this) }
                // The splash starts visible only when enabled in preferences; when it is off
                // nothing below can show it, since the effects here only ever set splashVisible to
                // false.
                val splashVisible = remember { mutableStateOf(prefs.splashEnabled) }
                val appReady = remember { mutableStateOf(false) }
                val minSplashElapsed = remember { mutableStateOf(false) }

                // Minimum splash time: the 900 ms timer runs only when the splash was visible at
                // first composition, otherwise minSplashElapsed is left for the fallback to set.
                LaunchedEffect(Unit) {
                    if (splashVisible.value) {
                        delay(900)
                        minSplashElapsed.value = true
                    }
                }

                // Keyed on both flags so it reruns whenever either flips, and the splash goes only
                // when both are true; for example, ready at 300 ms waits for the 900 ms timer,
                // while ready at 2000 ms hides at 2000 ms.
                LaunchedEffect(appReady.value, minSplashElapsed.value) {
                    if (appReady.value && minSplashElapsed.value) {
                        splashVisible.value = false
                    }
                }

                // Fallback: dismiss the splash even if the UI never reports ready
                LaunchedEffect(Unit) {
                    // Forcing both flags true after 6000 ms lets the effect above do the hiding;
                    // if they are already true these writes change nothing.
                    delay(6000)
                    minSplashElapsed.value = true
                    appReady.value = true
                }

                // Box children draw in order, so the splash sits over LxlovoApp, which is composed
                // underneath from the start and can load while the splash shows.
                Box(modifier = Modifier.fillMaxSize()) {
                    LxlovoApp(
                        onUiReady = { appReady.value = true }
                    )
                    // Only the exit is tuned: a 260 ms fade once splashVisible turns false.
                    AnimatedVisibility(
                        visible = splashVisible.value,
                        exit = fadeOut(animationSpec = tween(260))
                    ) {
                        LxlovoSplashScreen()
                    }
                }
            }
        }
    }
}

/**
 * Owns the app-level state and wires it into MainShell and the route overlay; onUiReady is passed
 * on as MainShell's onInitialLoaded, which the splash logic in MainActivity waits for.
 */
@Composable
internal fun LxlovoApp(onUiReady: () -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { AppPrefs(context) }
    val api = remember { ApiClient(context) }
    val updateRepository = remember { UpdateRepository() }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Each piece of state is kept both as its MutableState holder and as a delegated var: the
    // holder is what the top-level helpers and AppRouteContent receive so they can read and write
    // it, the var is for use inside this function.
    val currentUserState = remember { mutableStateOf<User?>(null) }
    var currentUser by currentUserState
    val meState = remember { mutableStateOf<MeData?>(null) }
    var me by meState
    val meLoadingState = remember { mutableStateOf(false) }
    var meLoading by meLoadingState
    val routeState = remember { mutableStateOf<Route>(Route.Main) }
    var route by routeState
    // Routes left behind, held in a snapshot list so changes recompose readers; it is handed to
    // navigate, goBack, requireLogin, completeAuth and logout through the helpers below.
    val backStack = remember { mutableStateListOf<Route>() }
    val backNavigationState = remember { mutableStateOf(false) }
    val boardFilterState = remember { mutableIntStateOf(0) }
    var boardFilter by boardFilterState
    // Refresh counter: each refresh adds one and the new value is passed to HomeScreen and
    // PostsScreen.
    val reloadKeyState = remember { mutableIntStateOf(0) }
    var reloadKey by reloadKeyState
    // 持久化底部导航 Tab 名称
    val tabState = rememberSaveable { mutableStateOf(MainTab.Home.name) }
    var tab by tabState
    // Where to go after login: requireLogin receives these holders along with its targets, and
    // completeAuth receives them too.
    val pendingRouteState = remember { mutableStateOf<Route?>(null) }
    val pendingTabState = remember { mutableStateOf<MainTab?>(null) }
    val checkingUpdateState = remember { mutableStateOf(false) }
    val updateInfoState = remember { mutableStateOf<UpdateInfo?>(null) }
    var updateInfo by updateInfoState
    val showUpdateState = remember { mutableStateOf(false) }
    var showUpdate by showUpdateState

    // Result of the notification permission request made by the messaging helpers: a grant starts
    // MessageService, a denial changes nothing here.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) MessageService.start(context)
    }


    // Runs once, when LxlovoApp first enters composition.
    LaunchedEffect(Unit) {
        // 注册签到提醒
        CheckinReminderScheduler.schedule(context)
    }

    // These local functions only bind the remembered holders and forward to the same-named
    // top-level functions, which keeps each callback a one-liner.
    fun loadMe() = loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)

    fun navigate(target: Route) = navigate(backStack, routeState, backNavigationState, target)

    fun goBack() = goBack(backStack, backNavigationState, routeState)

    // Active only off the main route; on Route.Main the handler in MainShell (enabled by
    // isMainRoute) takes back presses, so exactly one of the two is enabled at a time.
    BackHandler(enabled = route != Route.Main) { goBack() }


    // Both targets default to null; callers pass the route, and for the profile login also the
    // tab, to land on after sign-in.
    fun requireLogin(targetRoute: Route? = null, targetTab: MainTab? = null) =
        requireLogin(currentUserState, backStack, routeState, backNavigationState, tabState, pendingRouteState, pendingTabState, targetRoute, targetTab)

    fun ensureBackgroundMessaging() = ensureBackgroundMessaging(prefs, context, notificationPermissionLauncher)

    fun setBackgroundMessaging(enabled: Boolean) = setBackgroundMessaging(prefs, context, notificationPermissionLauncher, enabled)

    // manual tells the automatic startup check (false) apart from a user-started one;
    // checkingUpdateState is also handed to the route screens.
    fun checkForUpdate(manual: Boolean) =
        checkForUpdate(scope, checkingUpdateState, updateRepository, prefs, snackbar, updateInfoState, showUpdateState, manual)

    fun completeAuth(user: User?, message: String) = completeAuth(
        backStack, scope, currentUserState, meState, pendingRouteState, pendingTabState, routeState, tabState, prefs, meLoadingState, api, context,
        notificationPermissionLauncher, snackbar, user, message,
    )

    fun logout() = logout(scope, api, backStack, context, snackbar, currentUserState, meState, routeState, tabState)

    // Startup order: loadMe is called first, then after a 1400 ms pause background messaging is
    // set up and the automatic update check runs.
    LaunchedEffect(Unit) {
        loadMe()
        delay(1400)
        ensureBackgroundMessaging()
        checkForUpdate(manual = false)
    }


    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Callback rules: switching to Profile reloads the user only when none is loaded but prefs
        // report a login; refresh bumps reloadKey and also reloads the user on the Profile tab;
        // notifications and messages go straight to their route when a user is loaded, otherwise
        // through requireLogin with that route as target; a board click sets boardFilter, then
        // switches to Articles; login targets Route.Main with the Profile tab. unreadCount falls
        // back to 0 while me is null.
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
            onInitialLoaded = onUiReady,
            onTab = {
                tab = it.name
                if (it == MainTab.Profile && currentUser == null && prefs.isLoggedIn) loadMe()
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

        // Overlay for every route other than Route.Main, drawn above the shell. Slide offsets are
        // fractions of the full width: on a 1080 px wide screen it enters from 108 px to the right
        // (it / 10) and leaves by 90 px (it / 12).
        AnimatedVisibility(
            visible = route != Route.Main,
            enter = fadeIn(animationSpec = tween(180)) + slideInHorizontally(animationSpec = tween(220)) { it / 10 },
            exit = fadeOut(animationSpec = tween(120)) + slideOutHorizontally(animationSpec = tween(160)) { it / 12 },
        ) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // The route screens, over the same state holders as the shell.
                val routeContent = remember {
                    // Remembered without keys, so AppRouteContent is built once; it gets the
                    // holders rather than their values, which is how route screens see and change
                    // the current state later.
                    AppRouteContent(
                        api, prefs, scope, tabState, context, notificationPermissionLauncher, snackbar, updateRepository, backStack, currentUserState, meState,
                        pendingRouteState, pendingTabState, routeState, meLoadingState, backNavigationState, reloadKeyState, boardFilterState, checkingUpdateState,
                        updateInfoState, showUpdateState,
                    )
                }
                // AnimatedContent animates between route values and calls routeContent with its
                // own scope and the route being shown; during a change the outgoing and incoming
                // routes are both composed.
                AnimatedContent(targetState = route, label = "route") { routeContent(this, it) }
            }
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast after the null check.
    val effectiveUpdate = updateInfo
    if (showUpdate && effectiveUpdate != null) {
        // Dismissing with skip stores the latest versionCode in prefs.skippedVersionCode, and
        // nothing is stored when latest is null. Any dismiss hides the dialog but keeps
        // updateInfo. Pages open according to prefs.useInAppBrowser.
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

/**
 * Stateless scaffold: every value comes from LxlovoApp and every action goes back through a
 * callback, so tab, user and reload state live in the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainShell(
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
        // From another tab, back returns to Home.
        if (tab != MainTab.Home) {
            onTab(MainTab.Home)
        } else {
            // On Home, back ends the activity; if the context is not an Activity the cast yields
            // null and the press is consumed with no effect.
            val activity = context as? Activity
            if (activity != null && !activity.isFinishing) {
                activity.finish()
            }
        }
    }
    // The top bar uses the surface colour at 96% opacity.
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
                // The compose button shows on Home and Articles; onCompose is wired by LxlovoApp
                // through requireLogin to Route.ComposePost.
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
            // All three screens stay composed at once, and a tab switch only changes these
            // targets, so over 150 ms one screen fades to 0 while another fades to 1, each keeping
            // its loaded state.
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
                onOpenUrl = { url -> openUrl(context, if (url.startsWith("http://") || url.startsWith("https://")) url else "${BuildConfig.SITE_URL}${url.trimStart('/')}", prefs.useInAppBrowser) },
                onInitialLoaded = onInitialLoaded,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = homeAlpha }
                    .zIndex(if (tab == MainTab.Home) 1f else 0f),
            )

            // Receives boardFilter as boardFilterId; a board picked here reports its id back
            // through onBoardClick, which updates the filter in LxlovoApp.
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

            // The profile screen is wrapped in a Box so the same alpha and zIndex layering can be
            // applied from outside.
            Box(modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = profileAlpha }
                .zIndex(if (tab == MainTab.Profile) 1f else 0f),
                contentAlignment = Alignment.TopStart) {
                // loggedIn comes from prefs while user comes from loaded data, so loggedIn can be
                // true with user still null while the load runs.
                ProfileScreen(
                    client = api,
                    user = currentUser,
                    data = me,
                    loading = meLoading,
                    loggedIn = prefs.isLoggedIn,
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

/** The splash drawn over the app while it starts. */
@Composable
fun LxlovoSplashScreen() {
    // Crop fills the whole screen while keeping the image's aspect ratio, cutting off the
    // overflowing edges.
    Image(
        painter = painterResource(R.drawable.splash_default),
        contentDescription = stringResource(R.string.app_name),
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
internal fun MainTopBarTitle(tab: MainTab) {
    // Home shows the app name; other tabs show their enum label.
    Text(if (tab == MainTab.Home) stringResource(R.string.app_name) else tab.label)
}

@Composable
internal fun RowScope.MainTopBarActions(onSearch: () -> Unit, onRefresh: () -> Unit) {
    IconButton(onClick = onSearch) { Icon(Icons.Outlined.Search, contentDescription = stringResource(R.string.search)) }
    IconButton(onClick = onRefresh) { Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.refresh)) }
}

@Composable
internal fun RowScope.MainNavItems(tab: MainTab, onTab: (MainTab) -> Unit) {
    // One item per MainTab entry, in declaration order.
    MainTab.entries.forEach { item ->
        NavigationBarItem(
            selected = item == tab,
            onClick = { onTab(item) },
            icon = { Icon(item.icon, contentDescription = null) },
            label = { Text(item.label) },
        )
    }
}

/**
 * Label and icon for the compose button in MainShell.
 */
internal const val composeFabText = "发帖"
internal val composeFabIcon: ImageVector = Icons.Outlined.Edit
