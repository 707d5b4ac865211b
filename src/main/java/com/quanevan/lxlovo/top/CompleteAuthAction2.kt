/*
 * Adapts completeAuth to a `(User, String) -> Unit` callback. Fourteen dependencies are fixed at
 * construction, ranging from the back stack holder and coroutine scope to the snackbar host, and
 * each call supplies only the authenticated user and welcome message.
 */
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

internal class CompleteAuthAction2(
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val scope: CoroutineScope,
    private val currentUser: MutableState<User?>,
    private val me: MutableState<MeData?>,
    private val pendingRoute: MutableState<Route?>,
    private val pendingTab: MutableState<MainTab?>,
    private val route: MutableState<Route>,
    private val tab: MutableState<String>,
    private val prefs: AppPrefs,
    private val meLoading: MutableState<Boolean>,
    private val api: ApiClient,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val snackbar: SnackbarHostState
) : (User, String) -> Unit {
    /**
     * The arguments follow completeAuth's positional order exactly, with authUser and message last.
     * Because MutableState references are forwarded, any change completeAuth makes to route, tab,
     * me or currentUser is visible to whoever owns those states.
     */
    override fun invoke(authUser: User, message: String) {
        completeAuth(backStack.element, scope, currentUser, me, pendingRoute, pendingTab, route, tab, prefs, meLoading, api, context, notificationPermissionLauncher, snackbar, authUser, message)
    }
}
