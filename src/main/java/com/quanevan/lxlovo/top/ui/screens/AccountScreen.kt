package com.quanevan.lxlovo.top.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.Avatar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Account settings screen. It keeps its own copy of the user and a local toggle state for each
 * preference, and reports each saved change upward through onChanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
  api: ApiClient,
  currentUser: User,
  onBack: () -> Unit,
  onChanged: (User) -> Unit,
  onOpenVerify: () -> Unit,
) {
  // Coroutine scope tied to this screen's composition; every upload, save, refresh and dialog
  // submission below is launched in it, so they are cancelled if the screen leaves composition.
  val scope = rememberCoroutineScope()
  // Shared by every action on the screen. showSnackbar suspends until the message is dismissed or
  // times out, so any busy flag reset after it stays set until then.
  val snackbars = remember { SnackbarHostState() }
  // The user shown on screen. Only applyUser and the re-sync effect below write it, so it can run
  // ahead of currentUser until the parent passes a new object back.
  var current by remember { mutableStateOf(currentUser) }
  // Each busy flag disables the control that set it, so a second tap cannot start a parallel
  // request of the same kind.
  var uploadingAvatar by remember { mutableStateOf(false) }
  var passwordOpen by remember { mutableStateOf(false) }
  var emailOpen by remember { mutableStateOf(false) }
  var sendingVerify by remember { mutableStateOf(false) }
  var refreshingEmail by remember { mutableStateOf(false) }

  // remember has no key here, so these toggles take the passed user's values only on first
  // composition. Later changes reach them through the effect below.
  var notifyComment by remember { mutableStateOf(currentUser.notifyComment) }
  var notifyMention by remember { mutableStateOf(currentUser.notifyMention) }
  var notifyMessage by remember { mutableStateOf(currentUser.notifyMessage) }
  var notifySystem by remember { mutableStateOf(currentUser.notifySystem) }
  var notifyEmail by remember { mutableStateOf(currentUser.notifyEmail) }
  var showBadge by remember { mutableStateOf(currentUser.showOfficialBadge) }
  var showFollowing by remember { mutableStateOf(currentUser.showFollowing) }
  var showFollowers by remember { mutableStateOf(currentUser.showFollowers) }

  // The two save buttons keep separate flags, so saving one card does not disable the other.
  var savingPrefs by remember { mutableStateOf(false) }
  var savingPrivacy by remember { mutableStateOf(false) }

  // Re-sync local state whenever a new user object is passed in.
  LaunchedEffect(currentUser) {
    // Keyed on currentUser, so this runs once at first composition and again whenever a user that
    // is not equal to the last one arrives. Any toggle edited but not yet saved is overwritten at
    // that point.
    current = currentUser
    notifyComment = currentUser.notifyComment
    notifyMention = currentUser.notifyMention
    notifyMessage = currentUser.notifyMessage
    notifySystem = currentUser.notifySystem
    notifyEmail = currentUser.notifyEmail
    showBadge = currentUser.showOfficialBadge
    showFollowing = currentUser.showFollowing
    showFollowers = currentUser.showFollowers
  }

  // Updates the local copy first and then tells the caller, so the screen shows the new user even
  // if the parent never passes it back.
  fun applyUser(updated: User) {
    current = updated
    onChanged(updated)
  }

  // GetContent opens the system picker and returns the chosen Uri, or null when the picker is
  // cancelled. A null result, or a result that arrives during an upload, is ignored.
  val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
    if (uri == null || uploadingAvatar) return@rememberLauncherForActivityResult
    // The flag is set before the coroutine starts, so the change-avatar button is disabled at
    // once.
    uploadingAvatar = true
    scope.launch {
      // On success the returned user replaces the local copy. On failure the exception message is
      // shown, or fixed fallback text when the message is null.
      runCatching { api.uploadAvatar(uri) }
        .onSuccess {
          applyUser(it)
          snackbars.showSnackbar("头像已更新")
        }
        .onFailure { snackbars.showSnackbar(it.message ?: "上传头像失败") }
      // Runs only after the snackbar above has finished, because showSnackbar suspends. The picker
      // button stays disabled until then.
      uploadingAvatar = false
    }
  }

  // The dialogs are composed after this Scaffold, outside its content, so they appear over the
  // whole screen.
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("账户设置") },
        navigationIcon = { TextButton(onClick = onBack) { Text("返回") } },
        colors = TopAppBarDefaults.topAppBarColors(
          containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
        ),
      )
    },
    snackbarHost = { SnackbarHost(snackbars) },
  ) { padding ->
    LazyColumn(
      modifier = Modifier.fillMaxSize().padding(padding),
      contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 28.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      item {
        Card(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(20.dp),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
          Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              // The avatar is drawn from the local copy, so a successful upload shows up at once
              // through applyUser.
              Avatar(name = current.username, url = current.avatarUrl, size = 56.dp, shape = CircleShape)
              Spacer(Modifier.width(12.dp))
              // weight(1f) gives this column the width left over, which keeps the change-avatar
              // button at the end of the row. A long name or level line is cut with an ellipsis.
              Column(Modifier.weight(1f)) {
                Text(current.username, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                  text = buildString {
                    // For example, level 3 with level name "X" gives "等级 L3 · X". A blank level
                    // name leaves only "等级 L3".
                    append("等级 L").append(current.level)
                    current.levelName.let { target ->
                      if (target.isNotBlank()) append(" · ").append(target)
                    }
                  },
                  color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.70f),
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
                )
              }
              TextButton(enabled = !uploadingAvatar, onClick = { avatarPicker.launch("image/*") }) { Text("换头像") }
            }
          }
        }
      }

      item {
        Column {
          Text("安全", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
          Text("修改密码或绑定邮箱", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
      }

      item {
        Card(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(20.dp),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
          Column(Modifier.padding(14.dp)) {
            // A blank address shows the fallback text. An empty email gives "邮箱：未绑定", while a set
            // address is shown as stored.
            Text(
              text = "邮箱：${current.email.takeIf { it.isNotBlank() } ?: "未绑定"}",
              style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
              // This only opens EmailDialog. The change itself is made in that dialog's onSubmit
              // near the end of this function.
              OutlinedButton(modifier = Modifier.weight(1f), onClick = { emailOpen = true }) { Text("绑定邮箱") }
              Spacer(Modifier.width(10.dp))
              OutlinedButton(
                modifier = Modifier.weight(1f),
                enabled = !sendingVerify,
                onClick = {
                  sendingVerify = true
                  scope.launch {
                    // The call's result is not used. Only success or failure decides which
                    // snackbar is shown.
                    runCatching { api.resendVerification() }
                      .onSuccess { snackbars.showSnackbar("验证邮件已发送") }
                      .onFailure { snackbars.showSnackbar(it.message ?: "发送失败") }
                    // Reset only after the snackbar has finished.
                    sendingVerify = false
                  }
                },
              ) { Text("发送验证") }
              Spacer(Modifier.width(10.dp))
              OutlinedButton(
                modifier = Modifier.weight(1f),
                enabled = !refreshingEmail,
                onClick = {
                  refreshingEmail = true
                  scope.launch {
                    // Fetches the user again so that changes made elsewhere, such as a confirmed
                    // email, show up here. On success the user field of the result goes through
                    // applyUser and no snackbar is shown.
                    runCatching { api.me() }
                      .onSuccess { applyUser(it.user) }
                      .onFailure { snackbars.showSnackbar(it.message ?: "刷新失败") }
                    refreshingEmail = false
                  }
                },
              ) { Text("刷新") }
            }
            Spacer(Modifier.height(10.dp))
            // Opens PasswordDialog. The request itself is made in the onSubmit passed to it
            // further down.
            Button(modifier = Modifier.fillMaxWidth(), onClick = { passwordOpen = true }) { Text("修改密码") }
          }
        }
      }

      item {
        Column {
          Text("通知设置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
          Text("选择要接收的通知类型", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
      }

      item {
        Card(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(20.dp),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
          Column(Modifier.padding(14.dp)) {
            // Each switch changes only local state. Nothing is sent until the save button below is
            // pressed.
            PreferenceSwitch("评论通知", notifyComment) { notifyComment = it }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            PreferenceSwitch("@ 提及通知", notifyMention) { notifyMention = it }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            PreferenceSwitch("私信提醒", notifyMessage) { notifyMessage = it }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            PreferenceSwitch("系统通知", notifySystem) { notifySystem = it }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            PreferenceSwitch("邮件通知", notifyEmail) { notifyEmail = it }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            PreferenceSwitch("显示官方勋章", showBadge) { showBadge = it }
            Spacer(Modifier.height(10.dp))
            Button(
              modifier = Modifier.fillMaxWidth(),
              enabled = !savingPrefs,
              onClick = {
                savingPrefs = true
                scope.launch {
                  // The value returned by the call is not used. On success the local toggles are
                  // written into the user instead. The flags outside this card are sent as the
                  // current user has them, so nothing else is reset.
                  runCatching {
                    // Every field is sent on each save. bio and showFavorites are not editable on
                    // this screen, so they are passed through from current.
                    api.updateProfile(
                      bio = current.bio,
                      showOfficialBadge = showBadge,
                      notifyComment = notifyComment,
                      notifyMention = notifyMention,
                      notifyMessage = notifyMessage,
                      notifySystem = notifySystem,
                      notifyEmail = notifyEmail,
                      showFollowing = current.showFollowing,
                      showFollowers = current.showFollowers,
                      showFavorites = current.showFavorites,
                    )
                  }.onSuccess {
                    // The copy takes this card's six toggles, the ones just sent.
                    applyUser(
                      current.copy(
                        notifyComment = notifyComment,
                        notifyMention = notifyMention,
                        notifyMessage = notifyMessage,
                        notifySystem = notifySystem,
                        notifyEmail = notifyEmail,
                        showOfficialBadge = showBadge,
                      ),
                    )
                    // Because showSnackbar suspends, savingPrefs stays true until the message is
                    // gone.
                    snackbars.showSnackbar("偏好已保存")
                  }.onFailure { snackbars.showSnackbar(it.message ?: "保存失败") }
                  // Reached on both success and failure, so the button is always enabled again
                  // once the request ends.
                  savingPrefs = false
                }
              },
            ) { Text("保存偏好") }
          }
        }
      }

      // Unlike the sections above, the heading and its card share one item, so the gap between
      // them is the 10dp spacer rather than the list's 12dp spacing.
      item {
        Column {
          Text("隐私设置", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
          Text("控制展示内容", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
        Spacer(Modifier.height(10.dp))
        Card(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(20.dp),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
          Column(Modifier.padding(14.dp)) {
            // As with the notification switches, this changes only local state until the privacy
            // save.
            PreferenceSwitch("显示关注列表", showFollowing) { showFollowing = it }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f))
            PreferenceSwitch("显示粉丝列表", showFollowers) { showFollowers = it }
            Spacer(Modifier.height(10.dp))
            Button(
              modifier = Modifier.fillMaxWidth(),
              enabled = !savingPrivacy,
              onClick = {
                savingPrivacy = true
                scope.launch {
                  // Sends the badge toggle together with the two list-visibility toggles. The
                  // badge switch itself sits in the notification card. The other flags are sent as
                  // the current user has them.
                  runCatching {
                    // Notification flags come from current, not from the local toggles. A
                    // notification toggle changed but not saved is therefore neither sent nor
                    // lost; it stays pending in its card.
                    api.updateProfile(
                      bio = current.bio,
                      showOfficialBadge = showBadge,
                      notifyComment = current.notifyComment,
                      notifyMention = current.notifyMention,
                      notifyMessage = current.notifyMessage,
                      notifySystem = current.notifySystem,
                      notifyEmail = current.notifyEmail,
                      showFollowing = showFollowing,
                      showFollowers = showFollowers,
                      showFavorites = current.showFavorites,
                    )
                  }.onSuccess {
                    // The local copy takes the same three values just sent, so the badge is marked
                    // saved even if it was changed in the other card.
                    applyUser(
                      current.copy(
                        showOfficialBadge = showBadge,
                        showFollowing = showFollowing,
                        showFollowers = showFollowers,
                      ),
                    )
                    snackbars.showSnackbar("隐私设置已保存")
                  }.onFailure { snackbars.showSnackbar(it.message ?: "保存失败") }
                  // Reset after the snackbar, as in the other save paths.
                  savingPrivacy = false
                }
              },
            ) { Text("保存隐私设置") }
          }
        }
      }

      item {
        Column {
          Text("认证", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
          Text("查看当前认证状态", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
        Spacer(Modifier.height(10.dp))
        Card(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(20.dp),
          colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
          Column(Modifier.padding(14.dp)) {
            // For example, level 3 shows "当前等级：L3". No level name is added here, unlike the header
            // card.
            Text(
              text = "当前等级：L${current.level}",
              style = MaterialTheme.typography.titleSmall,
              fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            // The name is trimmed before the check. "  " gives "昵称：未设置", while " ab " gives
            // "昵称：ab".
            Text(
              text = current.username.trim().takeUnless { it.isBlank() }?.let { "昵称：$it" } ?: "昵称：未设置",
              color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            )
            Spacer(Modifier.height(10.dp))
            // Navigation is left to the caller through onOpenVerify.
            Button(modifier = Modifier.fillMaxWidth(), onClick = onOpenVerify) { Text("去认证") }
          }
        }
      }
    }
  }

  // The dialog exists only while the flag is true. Closing it drops its remembered fields, so each
  // opening starts with empty inputs.
  if (passwordOpen) {
    // onSubmit returns the Job from scope.launch, and the dialog watches that Job to know when it
    // is no longer busy.
    PasswordDialog(
      api = api,
      onMessage = { message -> scope.launch { snackbars.showSnackbar(message) } },
      onDismiss = { passwordOpen = false },
      onSubmit = { old, new, confirm, code ->
        scope.launch {
          // On failure passwordOpen stays true, so the dialog remains open with its inputs kept
          // for another try.
          runCatching { api.changePassword(old, new, confirm, code) }
            .onSuccess {
              // The flag is cleared before the snackbar so the dialog closes at once instead of
              // waiting for the suspended message.
              passwordOpen = false
              snackbars.showSnackbar("密码已修改")
            }
            .onFailure { snackbars.showSnackbar(it.message ?: "修改密码失败") }
        }
      },
    )
  }
  // Built the same way as the password dialog: the flag decides whether it exists, and clearing it
  // resets its fields.
  if (emailOpen) {
    EmailDialog(
      onDismiss = { emailOpen = false },
      onSubmit = { email, password ->
        scope.launch {
          // The second element of the returned pair is taken as the updated user, and the first is
          // not used.
          runCatching { api.changeEmail(email, password) }
            .onSuccess {
              // The new address reaches the email line through applyUser before the dialog closes.
              applyUser(it.second)
              emailOpen = false
              snackbars.showSnackbar("邮箱已更新")
            }
            .onFailure { snackbars.showSnackbar(it.message ?: "绑定邮箱失败") }
        }
      },
    )
  }
}

/**
 * Holds no state of its own. The caller owns the value and updates it in onChange. The container
 * is transparent so the card's surface color shows through.
 */
@Composable
internal fun PreferenceSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  ListItem(
    headlineContent = { Text(title) },
    trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
  )
}

/**
 * Collects the current password, the new password twice, and a code sent on request. The
 * submission itself is left to the caller; the dialog stays busy until the caller's job ends.
 */
@Composable
private fun PasswordDialog(
  api: ApiClient,
  onMessage: (String) -> Unit,
  onDismiss: () -> Unit,
  onSubmit: (old: String, new: String, confirm: String, code: String) -> Job,
) {
  // A separate scope for the code request, owned by the dialog, so it is cancelled when the dialog
  // leaves composition.
  val scope = rememberCoroutineScope()
  var old by remember { mutableStateOf("") }
  var new by remember { mutableStateOf("") }
  var confirm by remember { mutableStateOf("") }
  var code by remember { mutableStateOf("") }
  // Toggles visibility for the three password fields only. The code field is never masked.
  var show by remember { mutableStateOf(false) }
  // Set when the confirm button is pressed and cleared by invokeOnCompletion when the caller's Job
  // ends, whether it succeeds, fails or is cancelled. While it is set, both buttons and outside
  // taps are blocked.
  var busy by remember { mutableStateOf(false) }
  var sendingCode by remember { mutableStateOf(false) }

  // Dismissing by tapping outside or pressing back is ignored while a submission runs.
  AlertDialog(
    onDismissRequest = { if (!busy) onDismiss() },
    confirmButton = {
      Button(enabled = !busy, onClick = {
        busy = true
        onSubmit(old, new, confirm, code).invokeOnCompletion { busy = false }
      }) { Text("确定") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
    },
    title = { Text("修改密码") },
    text = {
      Column {
        OutlinedTextField(
          value = old,
          onValueChange = { old = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("当前密码") },
          visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
          singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
          value = new,
          onValueChange = { new = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("新密码") },
          visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
          singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
          value = confirm,
          onValueChange = { confirm = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("确认新密码") },
          visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
          singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The code field accepts only digits and keeps at most four of them. For example,
          // pasting "12a345" leaves "1234".
          OutlinedTextField(
            value = code,
            // Keep only digits, at most four of them.
            onValueChange = { value -> code = value.filter { it.isDigit() }.take(4) },
            modifier = Modifier.weight(1f),
            label = { Text("验证码") },
            placeholder = { Text("4 位数字") },
            singleLine = true,
          )
          // Each code request is separate from the submission, so a code can be requested while
          // the other fields are still empty.
          TextButton(
            enabled = !sendingCode,
            onClick = {
              if (!sendingCode) {
                // The flag is set inside the guard, which keeps taps that arrive before
                // recomposition from sending a second request.
                sendingCode = true
                scope.launch {
                  // The call's result is not used. Messages go through onMessage to the screen's
                  // snackbar host, because this dialog has no host of its own.
                  runCatching { api.requestPasswordCode() }
                    .onSuccess { onMessage("验证码已发送") }
                    .onFailure { onMessage(it.message ?: "验证码发送失败") }
                  // onMessage starts its own coroutine in the screen's scope, so this reset
                  // happens at once rather than after the snackbar.
                  sendingCode = false
                }
              }
            },
          ) { Text(if (sendingCode) "发送中…" else "获取验证码") }
        }
        // The same flag switches all three password fields between masked and plain text.
        TextButton(onClick = { show = !show }) { Text(if (show) "隐藏密码" else "显示密码") }
      }
    },
  )
}

/**
 * Takes a new address and the current password. The caller performs the update in the job it returns,
 * which keeps the dialog busy, and decides whether to close the dialog.
 */
@Composable
private fun EmailDialog(onDismiss: () -> Unit, onSubmit: (email: String, password: String) -> Job) {
  // These start empty on each opening, because the dialog is removed from composition when it is
  // closed.
  var email by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  // Cleared through invokeOnCompletion on the Job the caller returns. If the update fails, the
  // dialog stays open with its inputs kept.
  var busy by remember { mutableStateOf(false) }

  AlertDialog(
    onDismissRequest = { if (!busy) onDismiss() },
    confirmButton = {
      Button(enabled = !busy, onClick = {
        busy = true
        onSubmit(email, password).invokeOnCompletion { busy = false }
      }) { Text("确定") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
    },
    title = { Text("绑定邮箱") },
    text = {
      Column {
        OutlinedTextField(
          value = email,
          onValueChange = { email = it.trim() },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("邮箱") },
          singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // Always masked; unlike the password dialog, there is no show toggle here.
        OutlinedTextField(
          value = password,
          onValueChange = { password = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("当前密码") },
          visualTransformation = PasswordVisualTransformation(),
          singleLine = true,
        )
      }
    },
  )
}

/**
 * The shared form of the pieces' saves: the local copy takes the user first, then the caller hears
 * of it. The state may hold a nullable user, so any user state is accepted.
 */
internal fun applyUser(onUserUpdated: ((User) -> Unit)?, profile: MutableState<in User>, user: User) {
  // The state is written before the callback runs, so anything reading it from inside the callback
  // sees the new user. A null callback means only the state is updated.
  profile.value = user
  onUserUpdated?.invoke(user)
}
