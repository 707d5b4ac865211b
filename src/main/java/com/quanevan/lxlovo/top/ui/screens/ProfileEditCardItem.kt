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

@Composable
internal fun LazyItemScope.ProfileEditCardItem(
    username: MutableState<String>,
    scope: CoroutineScope,
    api: ApiClient,
    usernameCode: MutableState<String>,
    usernameCodeBusy: MutableState<Boolean>,
    usernameMessage: MutableState<String>,
    usernameError: MutableState<String>,
    onUserUpdated: (User) -> Unit,
    usernameBusy: MutableState<Boolean>,
    profile: MutableState<User>,
) {
    // Full-width rounded card; every value is passed as MutableState, so the content writes its
    // edits straight back into the caller's state holders.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        ),
    ) {
        // The arguments are positional, and several share a type, so reordering them would still
        // compile but would wire the wrong state.
        ProfileEditCardContent(
            username,
            scope,
            api,
            usernameCode,
            usernameCodeBusy,
            usernameMessage,
            usernameError,
            onUserUpdated,
            usernameBusy,
            profile
        )
    }
}
