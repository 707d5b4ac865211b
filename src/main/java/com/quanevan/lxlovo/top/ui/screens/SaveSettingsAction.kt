/*
 * Bundles a screen's notification-settings state and collaborators into one object that runs the
 * save routine when invoked. The constructor captures the user, preferences, context, coroutine
 * scope, API client, snackbar host, update callback and several mutable state holders. Invoking
 * the object hands all of them to saveNotificationSettings. The holders are kept as references
 * rather than copied values, so each call sees their current contents.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

/** Runs the notification settings save routine with the screen's current state. */
internal class SaveSettingsAction(
    private val user: User,
    private val prefs: AppPrefs,
    private val context: Context,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val reminder: MutableState<Boolean>,
    private val reminderMinutes: MutableIntState,
    private val reminderApp: MutableState<Boolean>,
    private val reminderEmail: MutableState<Boolean>,
    private val api: ApiClient,
    private val onUserUpdated: (User) -> Unit,
    private val snackbar: SnackbarHostState,
    private val notifyComment: MutableState<Boolean>,
    private val notifyMention: MutableState<Boolean>,
    private val notifyMessage: MutableState<Boolean>,
    private val notifySystem: MutableState<Boolean>,
    private val notifyEmail: MutableState<Boolean>,
) : () -> Unit {
    /**
     * As a () -> Unit, an instance can be passed wherever a no-argument callback is expected, and
     * every call forwards the same captured holders again.
     */
    override fun invoke() {
        // Named arguments bind each field to its parameter by name, so reordering the constructor
        // cannot silently swap the many same-typed Boolean states.
        saveNotificationSettings(
            user = user,
            prefs = prefs,
            context = context,
            scope = scope,
            saving = saving,
            reminder = reminder,
            reminderMinutes = reminderMinutes,
            reminderApp = reminderApp,
            reminderEmail = reminderEmail,
            api = api,
            onUserUpdated = onUserUpdated,
            snackbar = snackbar,
            notifyComment = notifyComment,
            notifyMention = notifyMention,
            notifyMessage = notifyMessage,
            notifySystem = notifySystem,
            notifyEmail = notifyEmail,
        )
    }
}
