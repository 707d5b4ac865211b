/*
 * Keeps one navigation model in Compose state: routeState is the route on screen, backStack holds
 * the routes left behind, and backNavigationState says whether the last change went back. Login
 * gating stores the wanted route and tab in the pending holders and opens Auth, and completeAuth
 * later restores them over a rebuilt stack. Session work (loadMe, logout, update checks) runs on
 * the given CoroutineScope and writes its results into the same holders. A 401 from the profile
 * call or a logout clears both the user and the profile.
 */
package com.quanevan.lxlovo.top

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.ApiException
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.UpdateInfo
import com.quanevan.lxlovo.top.data.UpdateRepository
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.notify.MessageService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * The app's navigation and session actions over the state holders LxlovoApp keeps. LxlovoApp's local
 * functions, AppRouteContent and the adapter classes all call these, so each rule exists once.
 */

fun navigate(backStack: SnapshotStateList<Route>, routeState: MutableState<Route>, backNavigationState: MutableState<Boolean>, target: Route) {
    // Navigating to the route already shown does nothing, so repeated taps never push duplicates
    // or change the direction flag.
    if (target == routeState.value) return
    // backNavigation records which direction the last change went.
    backNavigationState.value = false
    // The current route is pushed before it is replaced, and goBack pops it again; for example, at
    // Main, navigate(Auth) leaves backStack [Main] and route Auth.
    backStack.add(routeState.value)
    routeState.value = target
}

/**
 * Pops the last pushed route into routeState. An empty stack, or a removal that throws, gives Main
 * instead. The direction flag is set to true even when the route ends up unchanged.
 */
fun goBack(backStack: SnapshotStateList<Route>, backNavigationState: MutableState<Boolean>, routeState: MutableState<Route>) {
    backNavigationState.value = true
    routeState.value = try {
        if (backStack.isNotEmpty()) backStack.removeAt(backStack.lastIndex) else Route.Main
    } catch (_: Throwable) {
        Route.Main
    }
}

/**
 * When signed in, goes straight to targetRoute and selects targetTab if given. When signed out,
 * records them as pending and opens Auth, and completeAuth consumes them after login.
 */
fun requireLogin(
    currentUserState: MutableState<User?>,
    backStack: SnapshotStateList<Route>,
    routeState: MutableState<Route>,
    backNavigationState: MutableState<Boolean>,
    tabState: MutableState<String>,
    pendingRouteState: MutableState<Route?>,
    pendingTabState: MutableState<MainTab?>,
    targetRoute: Route? = null,
    targetTab: MainTab? = null,
) {
    if (currentUserState.value != null) {
        targetRoute?.let { navigate(backStack, routeState, backNavigationState, it) }
        // Tabs are held in tabState by their enum name.
        targetTab?.let { tabState.value = it.name }
        return
    }
    // A null target is recorded as Main, so completeAuth always has a route to land on.
    pendingRouteState.value = targetRoute ?: Route.Main
    pendingTabState.value = targetTab
    navigate(backStack, routeState, backNavigationState, Route.Auth)
}

/**
 * When prefs report no login, clears the user and profile at once, with no network call. Otherwise
 * it sets the loading flag and fetches the profile in scope; on success, meState and
 * currentUserState both come from the same response.
 */
fun loadMe(
    prefs: AppPrefs,
    scope: CoroutineScope,
    currentUserState: MutableState<User?>,
    meState: MutableState<MeData?>,
    meLoadingState: MutableState<Boolean>,
    api: ApiClient,
) {
    if (!prefs.isLoggedIn) {
        currentUserState.value = null
        meState.value = null
        return
    }
    meLoadingState.value = true
    scope.launch {
        try {
            val data = api.me()
            meState.value = data
            currentUserState.value = data.user
        } catch (error: Exception) {
            // Only a 401 ends the session; any other failure leaves the current user and profile
            // as they were.
            if (error is ApiException && error.statusCode == 401) {
                prefs.clearAuth()
                currentUserState.value = null
                meState.value = null
            }
        } finally {
            // finally clears the loading flag after success, failure and cancellation alike.
            meLoadingState.value = false
        }
    }
}

/**
 * Does nothing unless the user is logged in and the background switch is on. On Android 13 and
 * later without POST_NOTIFICATIONS it launches the permission request; the service is started here
 * only when no request is needed.
 */
fun ensureBackgroundMessaging(prefs: AppPrefs, context: Context, notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>) {
    if (prefs.isLoggedIn && prefs.backgroundNotifications) {
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (needsPermission) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            MessageService.start(context)
        }
    }
}

fun setBackgroundMessaging(prefs: AppPrefs, context: Context, notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>, enabled: Boolean) {
    // The preference is saved first because ensureBackgroundMessaging reads it back; turning it
    // off stops the service at once.
    prefs.backgroundNotifications = enabled
    if (enabled) ensureBackgroundMessaging(prefs, context, notificationPermissionLauncher) else MessageService.stop(context)
}

/** The background-messaging switch as a callback: on asks for the permission or starts the service. */
fun notificationPermissionRequest(prefs: AppPrefs, context: Context, notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>): (Boolean) -> Unit =
    SetBackgroundMessagingAction1(prefs, context, notificationPermissionLauncher)

fun checkForUpdate(
    scope: CoroutineScope,
    checkingUpdateState: MutableState<Boolean>,
    updateRepository: UpdateRepository,
    prefs: AppPrefs,
    snackbar: SnackbarHostState,
    updateInfoState: MutableState<UpdateInfo?>,
    showUpdateState: MutableState<Boolean>,
    manual: Boolean,
) {
    // A check already in progress turns this call into a no-op.
    if (checkingUpdateState.value) return
    scope.launch {
        checkingUpdateState.value = true
        try {
            val result = updateRepository.check(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
            // The server's in-app browser default is applied on every successful check, whether or
            // not an update exists.
            prefs.applyBrowserDefault(result.inAppBrowserDefault)
            val latestRelease = result.latest
            if (!result.updateAvailable || latestRelease == null) {
                if (manual) snackbar.showSnackbar("当前已是最新版本。")
                return@launch
            }
            // Automatic checks hide a release whose versionCode is at or below the skipped one
            // unless it is forced. Manual checks always show it. For example, skipped 12, latest
            // 12, not forced, automatic: the release is hidden.
            val skipped = !manual && !result.forceUpdate && prefs.skippedVersionCode >= latestRelease.versionCode
            if (skipped) {
                if (manual) snackbar.showSnackbar("当前已是最新版本。")
                return@launch
            }
            // The result is stored before showUpdateState turns true, so the dialog opens with its
            // data present.
            updateInfoState.value = result
            showUpdateState.value = true
        } catch (error: Exception) {
            // Failures stay silent for automatic checks; a manual check shows the error message,
            // or the fallback text when the message is null.
            if (manual) snackbar.showSnackbar(error.message ?: "检查更新失败。")
        } finally {
            checkingUpdateState.value = false
        }
    }
}

/**
 * Runs after sign-in. It stores the user, drops the old profile, moves to the pending route (Main
 * if none) and tab, then reloads the profile and background messaging.
 */
fun completeAuth(
    backStack: SnapshotStateList<Route>,
    scope: CoroutineScope,
    currentUserState: MutableState<User?>,
    meState: MutableState<MeData?>,
    pendingRouteState: MutableState<Route?>,
    pendingTabState: MutableState<MainTab?>,
    routeState: MutableState<Route>,
    tabState: MutableState<String>,
    prefs: AppPrefs,
    meLoadingState: MutableState<Boolean>,
    api: ApiClient,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    snackbar: SnackbarHostState,
    user: User?,
    message: String,
) {
    currentUserState.value = user
    meState.value = null
    val target = pendingRouteState.value ?: Route.Main
    val targetTab = pendingTabState.value
    // The stack is rebuilt, so Auth and everything before it are dropped. A non-Main target gets
    // Main beneath it, so Back lands on Main; for example, pending route X gives stack [Main] with
    // route X.
    backStack.clear()
    if (target != Route.Main) backStack.add(Route.Main)
    // Set directly rather than through navigate, so nothing is pushed and the direction flag is
    // left as it was.
    routeState.value = target
    targetTab?.let { tabState.value = it.name }
    // Pending values are cleared so that a later login does not reuse them.
    pendingRouteState.value = null
    pendingTabState.value = null
    // loadMe checks prefs.isLoggedIn, so the auth must already be saved in prefs by this point, or
    // the user just set is cleared again.
    loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
    ensureBackgroundMessaging(prefs, context, notificationPermissionLauncher)
    // showSnackbar suspends, so it gets its own coroutine; a blank message shows nothing.
    if (message.isNotBlank()) scope.launch { snackbar.showSnackbar(message) }
}

/** The post-login callback AuthScreen gets: completeAuth over the given state holders. */
fun authCallback(
    backStack: SnapshotStateList<Route>,
    scope: CoroutineScope,
    currentUserState: MutableState<User?>,
    meState: MutableState<MeData?>,
    pendingRouteState: MutableState<Route?>,
    pendingTabState: MutableState<MainTab?>,
    routeState: MutableState<Route>,
    tabState: MutableState<String>,
    prefs: AppPrefs,
    meLoadingState: MutableState<Boolean>,
    api: ApiClient,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    snackbar: SnackbarHostState,
): (User, String) -> Unit = CompleteAuthAction1(
    Ref.ObjectRef<SnapshotStateList<Route>>().apply { element = backStack }, scope, currentUserState, meState,
    pendingRouteState, pendingTabState, routeState, tabState, prefs, meLoadingState, api, context, notificationPermissionLauncher, snackbar,
)

/**
 * The server logout runs first and its failure is ignored, so the local sign-out always goes
 * ahead. Then the user and profile are cleared, navigation is reset to Main with the Home tab and
 * an empty stack, the message service stops, and a snackbar confirms.
 */
fun logout(
    scope: CoroutineScope,
    api: ApiClient,
    backStack: SnapshotStateList<Route>,
    context: Context,
    snackbar: SnackbarHostState,
    currentUserState: MutableState<User?>,
    meState: MutableState<MeData?>,
    routeState: MutableState<Route>,
    tabState: MutableState<String>,
) {
    scope.launch {
        try {
            api.logout()
        } catch (_: Exception) {
        }
        // All of this resetting happens inside the coroutine, after api.logout has returned or
        // failed.
        currentUserState.value = null
        meState.value = null
        backStack.clear()
        routeState.value = Route.Main
        tabState.value = MainTab.Home.name
        MessageService.stop(context)
        snackbar.showSnackbar("已退出登录")
    }
}
