/*
 * Exposes logout as a no-argument callback. It keeps the coroutine scope, API client, back stack
 * holder, context, snackbar host and the user, profile, route and tab states, and forwards all of
 * them to logout each time it is invoked.
 */
package com.quanevan.lxlovo.top

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class LogoutAction(
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val backStack: Ref.ObjectRef<SnapshotStateList<Route>>,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val currentUser: MutableState<User?>,
    private val me: MutableState<MeData?>,
    private val route: MutableState<Route>,
    private val tab: MutableState<String>
) : () -> Unit {
    /**
     * The forwarding order puts scope and api first and differs from the completeAuth adapters, so
     * it must track logout's own parameter list.
     */
    override fun invoke() { logout(scope, api, backStack.element, context, snackbar, currentUser, me, route, tab) }
}
