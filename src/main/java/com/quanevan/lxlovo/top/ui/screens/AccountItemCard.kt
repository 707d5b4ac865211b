package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope

/**
 * Wraps AccountCardContent in a rounded card. Every state holder and callback is passed on as the
 * same object, so the body reads and writes the caller's state directly. The LazyItemScope
 * receiver means this can only be called inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.AccountItemCard(
    profile: MutableState<User>,
    emailOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ApiClient,
    sendingVerify: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    onUserUpdated: (User) -> Unit,
    refreshingEmail: MutableState<Boolean>,
    passwordOpen: MutableState<Boolean>
) {
    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) {
        AccountCardContent(
            profile = profile,
            emailOpen = emailOpen,
            scope = scope,
            api = api,
            sendingVerify = sendingVerify,
            snackbar = snackbar,
            onUserUpdated = onUserUpdated,
            refreshingEmail = refreshingEmail,
            passwordOpen = passwordOpen
        )
    }
}
