/*
 * Wraps the settings card contents in a SettingsCard as a lazy list item. All arguments pass
 * through unchanged, and as a LazyItemScope extension it can be called only inside a lazy list's
 * item content.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.User

@Composable
internal fun LazyItemScope.SettingsCardItem(
    user: User?,
    onLogin: () -> Unit,
    onAccount: () -> Unit,
    logoutDialog: MutableState<Boolean>,
    appealOpen: MutableState<Boolean>,
) {
    SettingsCard {
        SettingsCardContent(user, onLogin, onAccount, logoutDialog, appealOpen)
    }
}
