package cn.evnevel.aitake.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.stubs.carrier.OneClickLoginSdk
import cn.evnevel.aitake.ui.theme.aitakePageBg
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.ui.theme.loginPrimary
import cn.evnevel.aitake.viewmodel.AuthViewModel

/**
 * 登录页：手机号 + 短信验证码登录；服务端开启时提供本机号码一键登录
 */
@Composable
fun LoginView(authViewModel: AuthViewModel, hintMessage: String? = null) {
    val context = LocalContext.current
    val phone by authViewModel.phone.collectAsState()
    val code by authViewModel.code.collectAsState()
    val loading by authViewModel.loading.collectAsState()
    val countdown by authViewModel.sendCodeCountdown.collectAsState()
    val sendCodeError by authViewModel.sendCodeErrorMessage.collectAsState()
    val loginError by authViewModel.loginErrorMessage.collectAsState()
    val oneClickEnabled by authViewModel.oneClickLoginEnabled.collectAsState()
    val oneClickLoading by authViewModel.oneClickLoginLoading.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(aitakePageBg).padding(horizontal = 24.dp, vertical = 64.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Text("手机号登录", style = MaterialTheme.typography.headlineMedium, color = aitakeTextPrimary)
        if (hintMessage != null) {
            Spacer(Modifier.height(8.dp))
            Text(hintMessage, color = loginPrimary)
        }
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = phone,
            onValueChange = { authViewModel.phone.value = it; authViewModel.clearSendCodeError() },
            label = { Text("手机号") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code,
                onValueChange = { authViewModel.code.value = it; authViewModel.clearLoginError() },
                label = { Text("验证码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            OutlinedButton(
                onClick = { authViewModel.sendSmsCode() },
                enabled = countdown == null && phone.isNotBlank()
            ) {
                Text(countdown?.let { "${it}s" } ?: "获取验证码")
            }
        }
        sendCodeError?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { authViewModel.login() },
            enabled = !loading,
            colors = ButtonDefaults.buttonColors(containerColor = loginPrimary),
            modifier = Modifier.fillMaxWidth().height(48.dp)
        ) {
            Text(if (loading) "登录中..." else "登录")
        }
        loginError?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        if (oneClickEnabled) {
            Spacer(Modifier.height(16.dp))
            OutlinedButton(
                onClick = {
                    authViewModel.startOneClickLogin()
                    val token = OneClickLoginSdk.requestToken(context)
                    if (token != null) {
                        authViewModel.oneClickLogin(token)
                    } else {
                        authViewModel.clearOneClickLoading()
                        authViewModel.loginErrorMessage.value = "未获取到本机号码，请使用验证码登录"
                    }
                },
                enabled = !oneClickLoading,
                modifier = Modifier.fillMaxWidth().height(48.dp)
            ) {
                Text(if (oneClickLoading) "登录中..." else "本机号码一键登录", color = aitakeTextSecondary)
            }
        }
    }
}
