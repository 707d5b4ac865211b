package com.quanevan.lxlovo.top

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts completeAuth to a (User, String) callback. Callers pass only the user and
 * string, and all app state stays captured here.
 */
class CompleteAuthRef1(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val scope: CoroutineScope,
    private val currentUserState: MutableState<User?>,
    private val meState: MutableState<MeData?>,
    private val pendingRouteState: MutableState<Route?>,
    private val pendingTabState: MutableState<MainTab?>,
    private val routeState: MutableState<Route>,
    private val tabState: MutableState<String>,
    private val prefs: AppPrefs,
    private val meLoadingState: MutableState<Boolean>,
    private val api: ApiClient,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val snackbar: SnackbarHostState,
) : (User, String) -> Unit {
    override fun invoke(user: User, message: String) {
        // backStack.element is read when this runs, so the callee gets whichever list the Ref
        // holds then.
        completeAuth(backStack.element, scope, currentUserState, meState, pendingRouteState, pendingTabState, routeState, tabState, prefs, meLoadingState, api, context, notificationPermissionLauncher, snackbar, user, message)
    }
}
