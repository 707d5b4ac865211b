/*
 * Parsed result of an update check: latest release, all releases, and server flags.
 */
package com.quanevan.lxlovo.top.data

data class UpdateInfo(
    val latest: AppRelease?,
    val releases: List<AppRelease>,
    val updateAvailable: Boolean,
    val forceUpdate: Boolean,
    val inAppBrowserDefault: Boolean
) {
    /**
     * Keeps releases above currentCode, newest first; e.g. codes 3, 5, 7 with current 5 give only
     * 7.
     */
    fun newerReleases(currentCode: Int): List<AppRelease> =
        releases.filter { it.versionCode > currentCode }.sortedByDescending { it.versionCode }
}
