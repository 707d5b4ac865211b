/*
 * Shows the refresh action for the unverified-email row: a 20dp progress indicator while
 * refreshingEmail is true, otherwise a text button. A click sets that flag and launches
 * RefreshEmail in the caller's scope, passing the API client, snackbar, callback, profile holder
 * and the flag itself. Nothing in this file sets the flag back to false.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "刷新" [TextButton] 的 trailing content；刷新中显示小转圈。
 */
@Composable
internal fun EmailRefreshButton(
    scope: CoroutineScope,
    api: ApiClient,
    onUserUpdated: ((User) -> Unit)?,
    refreshingEmail: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    profile: MutableState<User>,
) {
    // The early return removes the button while the flag is true, so further taps cannot launch a
    // second refresh until the flag becomes false again.
    if (refreshingEmail.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
        )
        return
    }
    // The click lambda is remembered with scope, api and onUserUpdated as keys, so a new instance
    // is created only when one of those three changes.
    TextButton(
        onClick = remember(scope, api, onUserUpdated) {
            {
                // The flag is set before launching, so the spinner replaces the button on the next
                // frame. Nothing here clears it; it is handed to RefreshEmail.
                refreshingEmail.value = true
                // launch returns at once, so the click handler does not wait for RefreshEmail. The
                // coroutine is cancelled if scope is cancelled.
                scope.launch {
                    RefreshEmail(
                        api = api,
                        snackbar = snackbar,
                        onUserUpdated = onUserUpdated,
                        profile = profile,
                        refreshingEmail = refreshingEmail,
                    )
                }
            }
        },
    ) {
        Text("刷新")
    }
}
