/*
 * Builds one HTTP request for a named API action and hands it to the client's execute, returning
 * its JSONObject.
 */
package com.quanevan.lxlovo.top.data

import com.quanevan.lxlovo.top.BuildConfig
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

internal suspend fun performApiCall(
    client: ApiClient,
    action: String,
    post: Boolean,
    params: Map<String, String>,
): JSONObject {
    val url = BuildConfig.API_URL.toHttpUrl().newBuilder()
        .addQueryParameter("action", action)
    // POST puts params in a form body and leaves only action in the URL; GET appends them as query
    // parameters, e.g. {page=2} adds page=2 after action.
    val body = if (post) {
        FormBody.Builder().also { b -> params.forEach { (k, v) -> b.add(k, v) } }.build()
    } else {
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        null
    }
    val req = Request.Builder()
        .url(url.build())
        .header("Accept", "application/json")
        .header("User-Agent", "lxlovo-android/${BuildConfig.VERSION_NAME}")
        .header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
    // A null or blank token sends no Authorization header.
    client.prefs.authToken?.takeIf { it.isNotBlank() }?.let {
        req.header("Authorization", "Bearer $it")
    }
    // body is non-null exactly when post is true, so this !! cannot fail.
    if (post) req.post(body!!) else req.get()
    return client.execute(req.build())
}
