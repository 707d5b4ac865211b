package com.quanevan.lxlovo.top.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * Switches the launcher icon by enabling one of the manifest's two activity-aliases and disabling
 * the other. "alt" selects LauncherAlt; "default" and any unknown style select LauncherDefault.
 */
object AppIconManager {
    private const val DEFAULT_ALIAS = "com.quanevan.lxlovo.top.LauncherDefault"
    private const val ALT_ALIAS = "com.quanevan.lxlovo.top.LauncherAlt"

    fun apply(context: Context, style: String) {
        val alt = style == "alt"
        // The new alias is enabled before the old one is disabled, so a launcher entry always exists.
        if (alt) {
            setEnabled(context, ALT_ALIAS, true)
            setEnabled(context, DEFAULT_ALIAS, false)
        } else {
            setEnabled(context, DEFAULT_ALIAS, true)
            setEnabled(context, ALT_ALIAS, false)
        }
    }

    /** Writes only when the state differs, since each change makes launchers refresh the icon. */
    private fun setEnabled(context: Context, alias: String, enabled: Boolean) {
        val pm = context.packageManager
        val component = ComponentName(context.packageName, alias)
        val current = when (pm.getComponentEnabledSetting(component)) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> alias == DEFAULT_ALIAS // as the manifest declares
            else -> false
        }
        if (current == enabled) return
        pm.setComponentEnabledSetting(
            component,
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
