/*
 * Turns completeAuth into a two-argument function taking a User and a welcome message, so it can be
 * handed to code that expects only that shape. The constructor captures every state holder and
 * service completeAuth needs, and invoke appends the two call arguments after them.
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

internal class CompleteAuthAction1(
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
     * The state holders themselves are passed, not their current values, so completeAuth reads and
     * writes the live states each time this runs, and the back stack is reached through its
     * mutable holder.
     */
    override fun invoke(authUser: User, message: String) {
        completeAuth(backStack.element, scope, currentUser, me, pendingRoute, pendingTab, route, tab, prefs, meLoading, api, context, notificationPermissionLauncher, snackbar, authUser, message)
    }
}
