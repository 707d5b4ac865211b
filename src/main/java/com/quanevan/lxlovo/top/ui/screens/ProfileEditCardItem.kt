/*
 * Wraps the username-editing content in a full-width card with 24dp rounded corners and the
 * theme's surfaceContainerLow background. Every argument is passed straight through to
 * ProfileEditUsernameContent, so the state holders, API client, coroutine scope and update
 * callback all belong to the caller and are shared with that content. This composable keeps no
 * state of its own.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

/**
 * The LazyItemScope receiver means it can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.ProfileEditCardItem(
    username: MutableState<String>,
    scope: CoroutineScope,
    api: ApiClient,
    usernameCode: MutableState<String>,
    usernameCodeBusy: MutableState<Boolean>,
    usernameMessage: MutableState<String?>,
    usernameError: MutableState<String?>,
    onUserUpdated: (User) -> Unit,
    usernameBusy: MutableState<Boolean>,
    profile: MutableState<User>,
) {
    // Card's content lambda has a ColumnScope receiver, so the username content is laid out
    // vertically inside it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        ),
    ) {
        // Several arguments share a type, so they are named: a wrong order would still compile but
        // would wire the wrong state.
        ProfileEditUsernameContent(
            username = username,
            scope = scope,
            api = api,
            usernameCode = usernameCode,
            usernameCodeBusy = usernameCodeBusy,
            usernameMessage = usernameMessage,
            usernameError = usernameError,
            onUserUpdated = onUserUpdated,
            usernameBusy = usernameBusy,
            profile = profile
        )
    }
}
