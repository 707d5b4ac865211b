/*
 * Holds one published app release for the update dialog and splits its free-text changelog into
 * display lines.
 */
package com.quanevan.lxlovo.top.data

data class AppRelease(
    val id: Int,
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
    val downloadMode: String,
    val directDownload: Boolean,
    val isForced: Boolean,
    val changelog: String,
    val publishedAt: String
) {
    /** The update dialog's heading, named after the release's version. */
    val title: String get() = "发现新版本 v$versionName"

    /**
     * Trims each line, drops blanks, then strips a leading "- " or "• " and trims again, so "  -
     * Fix crash\n\n• " yields just ["Fix crash"].
     */
    fun changelogLines(): List<String> {
        return changelog
            .lineSequence()
            .map { line -> line.trim() }
            .filter { line -> line.isNotEmpty() }
            .map { line -> line.removePrefix("- ").removePrefix("• ").trim() }
            .filter { line -> line.isNotEmpty() }
            .toList()
    }
}
