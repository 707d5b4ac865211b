package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.Post
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

/**
 * Top app bar, invoked in the scaffold's topBar slot. The MutableState holders are shared with
 * the caller, so menu, busy and dialog flags changed by the actions are what the surrounding
 * screen reads. currentUser is captured at construction, so a new instance is needed after login
 * changes.
 */
class PostDetailTopBar(
    private val onBack: () -> Unit,
    private val post: MutableState<Post?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val menuOpen: MutableState<Boolean>,
    private val actionBusy: MutableState<Boolean>,
    private val prefs: AppPrefs,
    private val currentUser: User?,
    private val onRequireLogin: () -> Unit,
    private val onEdit: (Int) -> Unit,
    private val api: ApiClient,
    private val reportPostOpen: MutableState<Boolean>,
    private val reportUserOpen: MutableState<Boolean>,
    private val deleteConfirm: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // The container uses surface at 0.96 alpha, leaving the bar slightly translucent over
        // content beneath it.
        TopAppBar(
            title = { Text(text = "详情") },
            navigationIcon = {
                BackIconButtonContent(onBack)()
            },
            actions = {
                PostDetailTopBarActions(
                    post,
                    context,
                    scope,
                    snackbar,
                    menuOpen,
                    actionBusy,
                    prefs,
                    currentUser,
                    onRequireLogin,
                    onEdit,
                    api,
                    reportPostOpen,
                    reportUserOpen,
                    deleteConfirm
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f))
        )
    }
}
