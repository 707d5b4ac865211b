/*
 * Adds an add icon to a top bar's actions row for admin users only. Tapping it sets the shared
 * createOpen state to true for the caller to observe.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.User

@Composable
internal fun RowScope.BoardsTopBarActions(
    currentUser: User?,
    createOpen: MutableState<Boolean>
) {
    // A null user and a non-admin user both show no button, because only an exact true passes this
    // check.
    if (currentUser?.isAdmin == true) {
        IconButton(
            onClick = {
                createOpen.value = true
            }
        ) {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = "新版块"
            )
        }
    }
}
