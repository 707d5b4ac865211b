/*
 * Builds the overflow menu in a message thread's top bar. The three toggles each update both the
 * on-screen state and the stored preference. The change shows at once and is also kept in prefs.
 * The remark and report items only close the menu and raise a flag, so the caller must watch those
 * flags to show the matching dialogs.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.AppPrefs

@Composable
internal fun RowScope.MessageThreadTopBarActions(
    menuOpen: MutableState<Boolean>,
    prefs: AppPrefs,
    showOtherAvatar: MutableState<Boolean>,
    showSelfAvatar: MutableState<Boolean>,
    showTime: MutableState<Boolean>,
    remark: MutableState<String>,
    remarkDraft: MutableState<String>,
    remarkOpen: MutableState<Boolean>,
    reportOpen: MutableState<Boolean>,
) {
    Box {
        IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Default.MoreVert, "设置") }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Each toggle sets the state first and then prefs. Dropping the prefs write would
            // leave the stored setting out of step with what the screen shows.
            ChatSettingItem("显示对方头像", showOtherAvatar.value) { value ->
                showOtherAvatar.value = value
                prefs.chatShowOtherAvatar = value
            }
            ChatSettingItem("显示自己头像", showSelfAvatar.value) { value ->
                showSelfAvatar.value = value
                prefs.chatShowSelfAvatar = value
            }
            ChatSettingItem("显示时间", showTime.value) { value ->
                showTime.value = value
                prefs.chatShowTime = value
            }
            HorizontalDivider()
            // The draft is seeded from the current remark before the dialog flag is raised. The
            // dialog then edits a copy, and remark stays unchanged until something writes the
            // draft back.
            DropdownMenuItem(text = { Text("备注该会话") }, onClick = {
                menuOpen.value = false
                remarkDraft.value = remark.value
                remarkOpen.value = true
            })
            // This item only closes the menu and sets reportOpen. The report itself is left to
            // whatever observes that flag.
            DropdownMenuItem(text = { Text("举报") }, onClick = {
                menuOpen.value = false
                reportOpen.value = true
            })
        }
    }
}
