/*
 * Renders the check-in calendar panel: a title row with a close button, a full-width check-in
 * button, and the calendar drawn from me.checkinHistory. The caller owns the panel's visibility,
 * the in-flight flag and the last error as MutableState objects, and this code only reads and
 * writes them. A tap sets checkingIn, clears any earlier error, then runs checkInAndRefresh on the
 * caller's scope and clears checkingIn once that call returns.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CheckinCalendarContent(
    me: MeData,
    scope: CoroutineScope,
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    onRefreshMe: () -> Unit,
    calendarOpen: MutableState<Boolean>,
    checkingIn: MutableState<Boolean>,
    checkinError: MutableState<String?>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("签到日历", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // The weighted spacer takes up the leftover row width, which pushes the close button
            // to the right edge.
            Spacer(Modifier.weight(1f))
            IconButton(
                onClick = { calendarOpen.value = false },
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Close,
                        contentDescription = "关闭",
                    )
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                // checkingIn is shared with the profile's check-in card, so neither button can
                // start a second check-in while this one runs.
                checkingIn.value = true
                checkinError.value = null
                scope.launch {
                    // The callbacks and the shared states are passed through so the check-in can
                    // update the user, refresh the profile, close the panel or report an error.
                    checkInAndRefresh(api, onUserUpdated, onRefreshMe, calendarOpen, checkinError)
                    // This is reset only after checkInAndRefresh returns, so the button stays
                    // disabled for the whole request.
                    checkingIn.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !me.checkedInToday && !checkingIn.value
        ) {
            // The label and the enabled flag both follow me.checkedInToday, so after today's
            // check-in the button shows the done text and stays disabled.
            Text(if (me.checkedInToday) "今天已签到" else "立即签到")
        }
        Spacer(Modifier.height(12.dp))
        CheckinCalendar(me.checkinHistory)
    }
}
