/*
 * Adapts setBackgroundMessaging to a one-argument Boolean callback and supplies the captured
 * prefs, context and notification permission launcher on each call.
 */
package com.quanevan.lxlovo.top

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.quanevan.lxlovo.top.data.AppPrefs

internal class SetBackgroundMessagingAction1(
    private val prefs: AppPrefs,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : (Boolean) -> Unit {
    /**
     * The toggle value is passed last, after the three captured arguments.
     */
    override fun invoke(enabled: Boolean) { setBackgroundMessaging(prefs, context, notificationPermissionLauncher, enabled) }
}
