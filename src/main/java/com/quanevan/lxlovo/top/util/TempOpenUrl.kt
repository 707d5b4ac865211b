package com.quanevan.lxlovo.top.util
// TEMPORARY local stand-in, never committed.
fun openUrl(context: android.content.Context, url: String, inApp: Boolean) {}
