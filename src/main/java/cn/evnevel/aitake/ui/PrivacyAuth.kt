/*
 * Asks the system biometric prompt to confirm the user, accepting a weak biometric or the device
 * screen lock, and runs the action only on success. Errors, including the user cancelling, show
 * their text as a toast. A single failed attempt keeps the prompt open and calls nothing here.
 */
package cn.evnevel.aitake.ui

import android.widget.Toast
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * 隐私内容前的身份确认：设备确认用户（生物识别或锁屏密码）后才执行 [action]
 */
fun showPrivacyAuthThen(activity: FragmentActivity, action: () -> Unit) {
    // The main executor delivers the callbacks on the main thread, so action and the toast both
    // run there.
    val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(activity),
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                action()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Toast.makeText(activity, errString, Toast.LENGTH_SHORT).show()
            }
        }
    )
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle("身份验证")
            .setSubtitle("查看隐私内容前请验证身份")
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
            .build()
    )
}
