/*
 * Asks the site's update API whether a newer app build exists and turns the JSON reply into an
 * UpdateInfo. check sends a GET request with the current version code, name and package, running
 * it on the IO dispatcher under the client's timeouts. It passes a successful, non-blank body to
 * parseUpdate, which reads the top-level flags and calls parseRelease for each release object. An
 * HTTP failure, a blank body or a false ok flag is reported as an IOException.
 */
package com.quanevan.lxlovo.top.data

import com.quanevan.lxlovo.top.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class UpdateRepository {
    /**
     * Connection, read and whole-call limits of 15, 20 and 30 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun check(currentVersionCode: Int, currentVersionName: String): UpdateInfo = withContext(Dispatchers.IO) {
        val url = "$BASE_URL/api.php".toHttpUrl().newBuilder()
            .addQueryParameter("action", "app.version")
            .addQueryParameter("version_code", currentVersionCode.toString())
            .addQueryParameter("version_name", currentVersionName)
            .addQueryParameter("package", "com.quanevan.lxlovo.top")
            .build()
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "forum-android/${BuildConfig.VERSION_NAME}")
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A non-2xx status or an empty-looking body fails with the HTTP code in the message;
            // the body is read inside use, so the response is closed afterwards.
            if (!response.isSuccessful || body.isBlank()) throw IOException("更新服务暂时不可用（${response.code}）")
            parseUpdate(body)
        }
    }

    private fun parseUpdate(body: String): UpdateInfo {
        val root = JSONObject(body)
        // A missing or false ok field rejects the reply, using the server's message when it sends
        // one.
        if (!root.optBoolean("ok", false)) throw IOException(root.optString("message", "更新服务返回异常"))
        val latest = root.optJSONObject("latest")?.let(::parseRelease)
        val releases = mutableListOf<AppRelease>()
        // A missing releases array gives an empty list, and entries that are not objects are
        // skipped.
        val arr = root.optJSONArray("releases") ?: JSONArray()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { releases += parseRelease(it) }
        }
        // Releases are re-sorted newest first whatever the server's order; every flag defaults to
        // false except the in-app browser flag, which defaults to true.
        return UpdateInfo(
            latest = latest,
            releases = releases.sortedByDescending { it.versionCode },
            updateAvailable = root.optBoolean("update_available", false),
            forceUpdate = root.optBoolean("force_update", false),
            inAppBrowserDefault = root.optBoolean("in_app_browser_default", true)
        )
    }

    /**
     * Missing numeric fields become 0, and download mode falls back to auto.
     */
    private fun parseRelease(o: JSONObject): AppRelease = AppRelease(
        id = o.optInt("id"),
        versionName = o.optString("version_name", "未知版本"),
        versionCode = o.optInt("version_code"),
        downloadUrl = o.optString("download_url"),
        downloadMode = o.optString("download_mode", "auto"),
        directDownload = o.optBoolean("direct_download", false),
        isForced = o.optBoolean("is_forced", false),
        changelog = o.optString("changelog"),
        publishedAt = o.optString("published_at")
    )

    private companion object {
        // Trailing slashes are trimmed so that adding /api.php gives a single slash.
        val BASE_URL = BuildConfig.SITE_URL.trimEnd('/')
    }
}
