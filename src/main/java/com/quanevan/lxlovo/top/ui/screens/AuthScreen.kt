package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.launch

/**
 * Login and registration in one screen. The fields go to the server as typed, so an empty or
 * wrong field is answered by the server's own message. The client stores the token itself;
 * onAuthed gets the user and the server's welcome message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    api: ApiClient,
    onAuthed: (User, String) -> Unit,
    onBack: () -> Unit,
    onOpenLegal: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var register by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                val result = if (register) {
                    api.register(username.trim(), email.trim(), password, confirm, agreed, inviteCode.trim())
                } else {
                    api.login(login.trim(), password)
                }
                onAuthed(result.user, result.message)
            } catch (e: Exception) {
                error = e.message ?: if (register) "注册失败" else "登录失败"
            } finally {
                busy = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (register) "注册新账号" else "登录账号", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        }
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (register) {
                AuthField(username, { username = it }, "用户名")
                AuthField(email, { email = it }, "邮箱", KeyboardType.Email)
                AuthField(password, { password = it }, "密码", KeyboardType.Password)
                AuthField(confirm, { confirm = it }, "确认密码", KeyboardType.Password)
                AuthField(inviteCode, { inviteCode = it }, "邀请码（选填）")
                // The whole line toggles the box, except the link to the terms.
                Row(Modifier.toggleable(value = agreed, role = Role.Checkbox, onValueChange = { agreed = it }), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = agreed, onCheckedChange = null)
                    Text("我已阅读并同意")
                    TextButton(onClick = onOpenLegal) { Text("用户协议和隐私政策") }
                }
            } else {
                AuthField(login, { login = it }, "用户名或邮箱")
                AuthField(password, { password = it }, "密码", KeyboardType.Password)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                if (busy) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                } else {
                    Text(if (register) "注册" else "登录")
                }
            }
            // Switching keeps what was typed, but the last error belongs to the other form.
            TextButton(onClick = { register = !register; error = null }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(if (register) "已有账号？去登录" else "没有账号？立即注册")
            }
            if (!register) {
                TextButton(onClick = onOpenLegal, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("登录即表示同意用户协议和隐私政策", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** A single-line field; password types are masked. */
@Composable
private fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, keyboardType: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(16.dp),
    )
}
