package com.quanevan.lxlovo.top.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.quanevan.lxlovo.top.UpdateBrowserActivity

/**
 * Opens [url] in the app's own browser page when [inApp] is set (the "应用内浏览器" setting),
 * otherwise in whatever app handles ACTION_VIEW for it.
 */
fun openUrl(context: Context, url: String, inApp: Boolean) {
    val intent = if (inApp) {
        Intent(context, UpdateBrowserActivity::class.java).putExtra(UpdateBrowserActivity.EXTRA_URL, url)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }
    // Callers may hold the application context, which can only start activities in a new task.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "没有可以打开该链接的应用", Toast.LENGTH_SHORT).show()
    }
}
