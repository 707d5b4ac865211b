/*
 * Packages the auth-completion step as a (User, String) function object, so it can be handed to
 * code that expects a plain callback. The constructor captures the navigation, session,
 * preference, API, Android and snackbar dependencies once. Each call forwards them, together with
 * the user and message it receives, to completeAuth. The back stack is held in a reference holder
 * and unwrapped only when the callback runs.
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
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class CompleteAuthCallback(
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
     * Returns nothing itself, so any effect or exception comes from completeAuth.
     */
    override fun invoke(user: User, message: String) {
        // Argument order must match completeAuth.
        completeAuth(
                backStack.element,
                scope,
                currentUser,
                me,
                pendingRoute,
                pendingTab,
                route,
                tab,
                prefs,
                meLoading,
                api,
                context,
                notificationPermissionLauncher,
                snackbar,
                user,
                message
        )
    }
}
