/*
 * Wraps setBackgroundMessaging as a `(Boolean) -> Unit`, keeping prefs, context and the permission
 * launcher so callers pass only the enabled flag.
 */
package com.quanevan.lxlovo.top

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.quanevan.lxlovo.top.data.AppPrefs

internal class SetBackgroundMessagingAction2(
    private val prefs: AppPrefs,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) { setBackgroundMessaging(prefs, context, notificationPermissionLauncher, enabled) }
}
