/*
 * Drives an in-app update dialog as a small state machine over UpdateStage. It picks the release
 * to offer from UpdateInfo and renders one AlertDialog for each stage. Button handlers call
 * startDownload or openUpdatePage, which change the composable's remembered state only through the
 * setter lambdas passed in, so each write recomposes the dialog into its next stage. A direct
 * download runs ApkDownloader in a coroutine from the composition's scope, feeds progress back,
 * and ends in Downloaded or Error; page-based releases hand the URL to onOpenPage instead. When
 * forceUpdate is set, every path that calls onDismiss is withheld, so the caller hears onDismiss
 * only for non-forced updates.
 */
package com.quanevan.lxlovo.top.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.BuildConfig
import com.quanevan.lxlovo.top.data.AppRelease
import com.quanevan.lxlovo.top.data.UpdateInfo
import com.quanevan.lxlovo.top.util.ApkDownloader
import com.quanevan.lxlovo.top.util.installApk
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The dialog's steps; PageOpened keeps a forced update blocked after its page was opened. */
enum class UpdateStage { Prompt, Downloading, Downloaded, Error, PageOpened }

/** Full OTA dialog flow: prompt → download progress → install or error fallback. */
@Composable
fun UpdateFlowDialog(
    info: UpdateInfo,
    onDismiss: (permanent: Boolean) -> Unit,
    onOpenPage: (String) -> Unit,
) {
    // Candidate releases newer than the installed build; the first entry is the one offered and
    // the whole list feeds the cumulative changelog.
    val list = info.newerReleases(BuildConfig.VERSION_CODE)
    // Falls back to info.latest when no newer release is listed; if that is null too, the
    // composable emits nothing and no dialog appears.
    val release = list.firstOrNull() ?: info.latest ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 强制更新一律不可关闭。
    val forced = info.forceUpdate

    // All per-flow state is keyed on the offered versionCode, so a different release arriving
    // resets the dialog to Prompt with zero progress and no file, job or error.
    var stage by remember(release.versionCode) { mutableStateOf(UpdateStage.Prompt) }
    var progress by remember(release.versionCode) { mutableFloatStateOf(0f) }
    var downloaded by remember(release.versionCode) { mutableLongStateOf(0L) }
    var total by remember(release.versionCode) { mutableLongStateOf(0L) }
    var apkFile by remember(release.versionCode) { mutableStateOf<File?>(null) }
    var error by remember(release.versionCode) { mutableStateOf<String?>(null) }
    // Holds the running download so Cancel, a retry and disposal can stop it.
    var job by remember(release.versionCode) { mutableStateOf<Job?>(null) }

    // Cancels an in-flight download when the dialog leaves composition, so the coroutine does not
    // keep writing state for a dialog that is gone.
    DisposableEffect(Unit) {
        onDispose {
            job?.cancel()
            job = null
        }
    }

    // Exactly one AlertDialog is shown, chosen by the current stage; handlers move between stages
    // only by assigning stage, directly or through the helpers' setters.
    when (stage) {
        UpdateStage.Prompt -> {
            // When the offer came from the latest fallback, the list is empty, so the changelog
            // shows just that one release.
            val historyVersions = list.ifEmpty { listOf(release) }
            AlertDialog(
                // 强制更新：点击外部不可关闭
                onDismissRequest = { if (!forced) onDismiss(true) },
                icon = { Icon(Icons.Filled.SystemUpdate, contentDescription = null) },
                title = { Text(release.title) },
                text = {
                    Column {
                        if (forced) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.errorContainer,
                                shape = MaterialTheme.shapes.medium,
                            ) {
                                Text(
                                    text = "此版本已被设置为必须更新，需完成下载校验后才能进入应用。",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    modifier = Modifier.padding(10.dp),
                                )
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                        Text(
                            "当前版本 1.5.2  →  最新版本 ${release.versionName}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "累计更新内容",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(6.dp))
                        CumulativeChangelog(historyVersions)
                        Spacer(Modifier.height(10.dp))
                        // directDownload decides this hint, the confirm button's label and whether
                        // confirming downloads in-app or opens the page.
                        Text(
                            if (release.directDownload) "将直接下载 APK 安装包，并显示下载进度。" else "将通过更新页面下载安装包。",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                },
                confirmButton = {
                    Button(onClick = {
                        error = null
                        if (release.directDownload) {
                            // Starts the download, which itself switches the stage to Downloading,
                            // or to Error when the URL is blank; the trailing lambda receives the
                            // finished file.
                            startDownload(release, scope, { error = it }, { stage = it }, { progress = it }, { downloaded = it }, { total = it }, { job }, { job = it }, context) { apkFile = it }
                        } else {
                            // Opening the page either closes the dialog or, when forced, parks it
                            // in PageOpened.
                            openUpdatePage(release, onOpenPage, forced, onDismiss, { error = it }, { stage = it })
                        }
                    }) { Text(if (release.directDownload) "立即更新" else "更新地址") }
                },
                // 非强制才显示“跳过”；强制更新无跳过按钮
                dismissButton = if (forced) null else ({ TextButton(onClick = { onDismiss(true) }) { Text("跳过") } }),
            )
        }

        // Not dismissible by tapping outside, forced or not; only the Cancel button, offered when
        // not forced, cancels the job and returns to Prompt. Because startDownload rethrows the
        // cancellation, the cancel does not land in Error.
        UpdateStage.Downloading -> {
            // Whole percent for the label, e.g. progress 0.25 gives 25.
            val pct = (progress * 100).toInt()
            AlertDialog(
                onDismissRequest = { /* 下载中不可关闭 */ },
                title = { Text("正在下载 APK") },
                text = {
                    Column {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(10.dp))
                        // Until a positive total is reported the size is unknown, so only the
                        // bytes so far are shown instead of a percentage.
                        Text(
                            if (total > 0) "$pct% · ${formatBytes(downloaded)} / ${formatBytes(total)}"
                            else "正在连接下载源… ${formatBytes(downloaded)}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                confirmButton = { },
                // 强制更新下载中不能放弃
                dismissButton = if (forced) null else ({ TextButton(onClick = {
                    job?.cancel()
                    stage = UpdateStage.Prompt
                }) { Text("取消") } }),
            )
        }

        // Reached only after ApkDownloader returned a file, so apkFile is set here.
        UpdateStage.Downloaded -> {
            AlertDialog(
                onDismissRequest = { if (!forced) onDismiss(true) },
                title = { Text("下载完成") },
                text = { Text("安装包已下载并校验完成，点击安装完成更新。") },
                confirmButton = {
                    Button(onClick = {
                        val file = apkFile
                        if (file != null && installApk(context, file) && !forced) {
                            // Dismisses only when installApk reports true and the update is not
                            // forced; on false, or when forced, the dialog stays so the user can
                            // tap Install again.
                            onDismiss(false)
                        }
                    }) { Text("安装") }
                },
                // 强制更新不允许关闭跳过
                dismissButton = if (forced) null else ({ TextButton(onClick = { onDismiss(true) }) { Text("稍后") } }),
            )
        }

        // Shows the message from the failed download or from the blank-URL check, with the default
        // text when that message was null.
        UpdateStage.Error -> {
            AlertDialog(
                onDismissRequest = { if (!forced) onDismiss(true) },
                title = { Text("下载失败") },
                text = { Text(error ?: "下载失败，请重试。") },
                confirmButton = {
                    Row {
                        TextButton(onClick = {
                            openUpdatePage(release, onOpenPage, forced, onDismiss, { error = it }, { stage = it })
                        }) { Text("打开更新页面") }
                        Spacer(Modifier.width(4.dp))
                        // Retry follows the same route as the first attempt: download again for
                        // direct releases, otherwise reopen the page.
                        Button(onClick = {
                            if (release.directDownload) {
                                startDownload(
                                    release,
                                    scope,
                                    { error = it },
                                    { stage = it },
                                    { progress = it },
                                    { downloaded = it },
                                    { total = it },
                                    { job },
                                    { job = it },
                                    context,
                                ) { apkFile = it }
                            } else {
                                openUpdatePage(release, onOpenPage, forced, onDismiss, { error = it }, { stage = it })
                            }
                        }) { Text("重新下载") }
                    }
                },
                // 强制更新：下载失败也只能重试或打开页面，不可跳过
                dismissButton = if (forced) null else ({ TextButton(onClick = { onDismiss(true) }) { Text("稍后") } }),
            )
        }

        // Reached only from openUpdatePage with forced set, so it offers no way out but reopening
        // the page.
        UpdateStage.PageOpened -> {
            AlertDialog(
                onDismissRequest = { /* 强制更新必须完成更新后才能继续 */ },
                title = { Text("已打开更新页面") },
                text = { Text("请在浏览器中完成下载安装；安装新版本后重新启动应用。") },
                confirmButton = {
                    Button(onClick = {
                        openUpdatePage(release, onOpenPage, forced, onDismiss, { error = it }, { stage = it })
                    }) { Text("重新打开") }
                },
                // 强制更新：无重新打开以外的关闭选项
                dismissButton = null,
            )
        }
    }
}

/**
 * Lists each release's version, a badge when that release is itself forced, and its changelog
 * lines, inside a column capped at 340 dp that scrolls when longer.
 */
@Composable
private fun CumulativeChangelog(list: List<AppRelease>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 340.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Releases appear in list order, with a 10 dp gap before every entry but the first.
        list.forEachIndexed { index, release ->
            if (index > 0) Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "v${release.versionName}",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                )
                // This badge follows each release's own isForced flag, separate from
                // info.forceUpdate, which is what blocks the dialog.
                if (release.isForced) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Text(
                            "必须更新",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                        )
                    }
                }
            }
            val lines = release.changelogLines()
            // A release with no changelog lines still gets a placeholder line, so its heading is
            // not left bare.
            if (lines.isEmpty()) {
                Text(
                    "本次更新暂无说明。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                lines.forEach { line ->
                    Row(
                        modifier = Modifier.padding(top = 3.dp),
                    ) {
                        Text("•", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            line,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders a byte count with one decimal, in KB below 1024 KB and in MB from there on, e.g. 1536
 * gives 1.5 KB and 5242880 gives 5.0 MB.
 */
private fun formatBytes(bytes: Long): String {
    // Zero and negative counts, such as the initial 0L, print as 0 B rather than 0.0 KB.
    if (bytes <= 0) return "0 B"
    val kb = bytes / 1024.0
    return if (kb < 1024) "%.1f KB".format(kb) else "%.1f MB".format(kb / 1024)
}

/**
 * Starts a download of release.downloadUrl on scope and reports back only through the setters,
 * since it runs outside the composable and cannot touch its state directly.
 */
private fun startDownload(
    release: AppRelease,
    scope: CoroutineScope,
    setError: (String?) -> Unit,
    setStage: (UpdateStage) -> Unit,
    setProgress: (Float) -> Unit,
    setDownloaded: (Long) -> Unit,
    setTotal: (Long) -> Unit,
    getJob: () -> Job?,
    setJob: (Job?) -> Unit,
    context: Context,
    setApkFile: (File?) -> Unit,
) {
    // A blank URL fails at once without launching anything.
    if (release.downloadUrl.isBlank()) {
        setError("更新链接为空，请联系管理员。")
        setStage(UpdateStage.Error)
        return
    }
    // Resets the counters so a retry does not show the previous attempt's numbers.
    setStage(UpdateStage.Downloading)
    setProgress(0f)
    setDownloaded(0L)
    setTotal(0L)
    setError(null)
    // Stops any earlier download before storing the new job, so two coroutines never update the
    // same progress and stage state.
    getJob()?.cancel()
    setJob(scope.launch {
        try {
            // The callback gets the bytes so far and the total; a total of 0 or less is treated as
            // unknown.
            val file = ApkDownloader.download(context, release.downloadUrl) { d, t ->
                setDownloaded(d)
                setTotal(t)
                // Fraction clamped to 0..1, e.g. 512 of 2048 gives 0.25, and bytes beyond the
                // total still give 1.
                setProgress(if (t > 0) (d.toFloat() / t).coerceIn(0f, 1f) else 0f)
            }
            // The file is stored before the stage changes, so the Downloaded dialog finds it
            // ready.
            setApkFile(file)
            setStage(UpdateStage.Downloaded)
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // Any other exception becomes the Error stage with its message, or a default text if
            // the message is null; CancellationException is rethrown above, so a cancel never
            // shows as a failure.
            setError(e.message ?: "下载失败，请重试。")
            setStage(UpdateStage.Error)
        }
    })
}

/**
 * Hands the release URL to onOpenPage, then either closes the dialog or, for a forced update,
 * keeps it blocking in PageOpened.
 */
private fun openUpdatePage(
    release: AppRelease,
    onOpenPage: (String) -> Unit,
    forced: Boolean,
    onDismiss: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setStage: (UpdateStage) -> Unit,
) {
    // Same blank-URL guard as startDownload, so onOpenPage never receives an empty link.
    if (release.downloadUrl.isBlank()) {
        setError("更新链接为空，请联系管理员。")
        setStage(UpdateStage.Error)
        return
    }
    onOpenPage(release.downloadUrl)
    if (forced) {
        // 强制更新：保持阻塞界面
        setStage(UpdateStage.PageOpened)
    } else {
        // Passes false when the dialog closes after acting on the update, unlike the true sent by
        // skip, later or tapping outside.
        onDismiss(false)
    }
}
