/*
 * Fetches the current user, applies it through applyUser, and shows a snackbar with the
 * verification status, or with the exception message on failure.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

internal suspend fun RefreshEmail(
    api: ApiClient,
    snackbar: SnackbarHostState,
    onUserUpdated: ((User) -> Unit)?,
    profile: MutableState<User>,
    refreshingEmail: MutableState<Boolean>,
) {
    try {
        val me = api.me()
        applyUser(onUserUpdated, profile, me.user)
        snackbar.showSnackbar(if (me.user.emailVerified) "邮箱已验证" else "邮箱还未验证")
    } catch (e: Exception) {
        snackbar.showSnackbar(e.message ?: "刷新失败")
    } finally {
        // showSnackbar suspends until the snackbar is dismissed, so this flag clears only once the
        // message goes away, whichever way the call ended.
        refreshingEmail.value = false
    }
}
