/*
 * Renders the action icons for a post's detail top bar: a share button and an overflow menu whose
 * items either call share, link or feature helpers on the shared post state, or raise flags and
 * callbacks owned by the caller. Nothing is drawn while postState holds null. Menu visibility,
 * busy status and dialog requests live in MutableState objects passed in, so the caller reads them
 * to show the report or delete dialogs. Every menu item sets menuOpen to false before it acts.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

/**
 * The function only ever sets reportPostOpen, reportUserOpen and deleteConfirm to true, so closing
 * those dialogs is left to whatever reads them.
 */
@Composable
internal fun PostDetailTopBarActions(
    postState: MutableState<Post?>,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    menuOpen: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    prefs: AppPrefs,
    currentUser: User?,
    onRequireLogin: () -> Unit,
    onEdit: (Int) -> Unit,
    api: ApiClient,
    reportPostOpen: MutableState<Boolean>,
    reportUserOpen: MutableState<Boolean>,
    deleteConfirm: MutableState<Boolean>
) {
    // The captured post is a snapshot used for permission flags and the id, while the helpers are
    // handed postState itself rather than this value.
    postState.value?.let { post ->
        IconButton(
            onClick = { postState.sharePost(context, scope, snackbar) }
        ) { Icon(Icons.Default.Share, "分享") }
        // The Box gives the DropdownMenu an anchor, so the menu opens at the overflow button.
        Box {
            // The button is disabled while actionBusy is true. That flag is also passed to
            // toggleFeature, so the menu cannot be reopened during that call.
            IconButton(
                onClick = { menuOpen.value = true },
                enabled = !actionBusy.value
            ) { Icon(Icons.Default.MoreVert, "更多") }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false }
            ) {
                // This repeats the top-bar share action, but it closes the menu before delegating
                // to the same helper.
                DropdownMenuItem(
                    text = { Text("分享") },
                    leadingIcon = { Icon(Icons.Default.Share, null) },
                    onClick = {
                        menuOpen.value = false
                        postState.sharePost(context, scope, snackbar)
                    }
                )
                // Copying needs prefs in addition to context, which the share path does not.
                DropdownMenuItem(
                    text = { Text("复制链接") },
                    leadingIcon = { Icon(Icons.Default.Link, null) },
                    onClick = {
                        menuOpen.value = false
                        postState.copyPostLink(prefs, context)
                    }
                )
                // The divider separates the sharing items from the report items.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                DropdownMenuItem(
                    text = { Text("举报帖子") },
                    leadingIcon = { Icon(Icons.Default.Flag, null) },
                    onClick = {
                        menuOpen.value = false
                        if (currentUser == null) {
                            // A null currentUser sends anonymous users to login instead of opening
                            // the report dialog.
                            onRequireLogin()
                        } else {
                            reportPostOpen.value = true
                        }
                    }
                )
                DropdownMenuItem(
                    text = { Text("举报用户") },
                    leadingIcon = { Icon(Icons.Default.PersonOff, null) },
                    onClick = {
                        menuOpen.value = false
                        if (currentUser == null) {
                            onRequireLogin()
                        } else {
                            reportUserOpen.value = true
                        }
                    }
                )
                // The divider is drawn only if at least one permission-gated item below will
                // appear. A post with neither flag ends the menu at the report items with no
                // trailing divider.
                if (post.canEdit || post.canFeature) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                }
                // Only post.id is handed over, and the caller's onEdit decides where editing
                // happens.
                if (post.canEdit) {
                    DropdownMenuItem(
                        text = { Text("编辑") },
                        leadingIcon = { Icon(Icons.Default.Edit, null) },
                        onClick = {
                            menuOpen.value = false
                            onEdit(post.id)
                        }
                    )
                }
                if (post.canFeature) {
                    // Either featured flag switches the label. For example, isFeatured false with
                    // isFeaturedSticky true still shows the cancel wording.
                    DropdownMenuItem(
                        text = { Text(if (post.isFeatured || post.isFeaturedSticky) "取消精华" else "设为精华") },
                        leadingIcon = { Icon(Icons.Default.WorkspacePremium, null) },
                        onClick = {
                            menuOpen.value = false
                            postState.toggleFeature(scope, actionBusy, api, snackbar)
                        }
                    )
                }
                // Delete shares the canEdit gate with edit. It only raises deleteConfirm and
                // performs no deletion here.
                if (post.canEdit) {
                    DropdownMenuItem(
                        text = { Text("删除", color = MaterialTheme.colorScheme.error) },
                        leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) },
                        onClick = {
                            menuOpen.value = false
                            deleteConfirm.value = true
                        }
                    )
                }
            }
        }
    }
}
