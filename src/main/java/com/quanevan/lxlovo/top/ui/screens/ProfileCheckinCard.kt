/*
 * Draws the check-in card on the profile screen as a callable object. The constructor captures the
 * shared state holders, the API client and the callbacks. Invoking it inside a lazy list item
 * draws a rounded card: tapping anywhere on it opens the calendar, and CheckInSection draws its
 * body.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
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
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders belong to the caller, so writes from here are visible wherever else
 * they are read. For example, checkInAndRefresh later sets calendarOpen back to false.
 */
internal class ProfileCheckinCard(
    private val calendarOpen: MutableState<Boolean>,
    private val profile: User,
    private val me: MeData,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val onUserUpdated: (User) -> Unit,
    private val onRefreshMe: () -> Unit,
    private val checkingIn: MutableState<Boolean>,
    private val checkinError: MutableState<String?>,
    private val checkinMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth().clickable { calendarOpen.value = true },
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            // Inside invoke, the name scope means the LazyItemScope parameter. The label qualifier
            // is what hands CheckInSection the constructor's CoroutineScope instead.
            CheckInSection(
                profile = profile,
                me = me,
                scope = this@ProfileCheckinCard.scope,
                api = api,
                onUserUpdated = onUserUpdated,
                onRefreshMe = onRefreshMe,
                checkingIn = checkingIn,
                checkinError = checkinError,
                checkinMessage = checkinMessage,
            ).run { Content() }
        }
    }
}
