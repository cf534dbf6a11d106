/*
 * Shows a modal consent dialog with a title, a scrollable notice, one tappable policy link and two
 * equal-width buttons. The caller passes three callbacks and decides what happens next. The dialog
 * cannot dismiss itself: back press and outside taps are turned off, and onDismissRequest does
 * nothing. The caller must remove it from composition when onAgree or onDisagree fires. Button
 * text size and height change in steps with the system font scale.
 */
package cn.evnevel.aitake.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.loginPrimary

@Composable
fun FirstLaunchPrivacyDialog(
    onPrivacyPolicyClick: () -> Unit,
    onAgree: () -> Unit,
    onDisagree: () -> Unit
) {
    // Setting usePlatformDefaultWidth to false drops the platform's default dialog width. The
    // Surface's fillMaxWidth(0.97f) then sizes the dialog against the window width.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.97f)
                .padding(12.dp),
            shape = MaterialTheme.shapes.large
        ) {
            val density = LocalDensity.current
            // fontScale is the user's system text-size multiplier, where 1.0 is the default. The
            // two when blocks below read it to pick their tiers.
            val fontScale = density.fontScale
            // 根据系统字体缩放调整按钮字号与高度
            val actionFontSize = when {
                fontScale >= 1.4f -> 13.sp
                fontScale >= 1.2f -> 14.sp
                else -> 15.sp
            }
            // The tiers match the font-size tiers above. For example, at fontScale 1.3 the font is
            // 14.sp and the height is 52.dp. At 1.5 they are 13.sp and 56.dp. Because sp is
            // multiplied by fontScale, 13.sp at 1.4 still draws larger than 15.sp at 1.0, so the
            // taller button gives that text room.
            val buttonHeight = when {
                fontScale >= 1.4f -> 56.dp
                fontScale >= 1.2f -> 52.dp
                else -> 48.dp
            }
            // This value pads all four sides of the column, not only the horizontal ones. It is
            // reused as the gap above the buttons.
            val horizontalPadding = 24.dp
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontalPadding)
            ) {
                Text(
                    text = "隐私声明",
                    style = MaterialTheme.typography.titleLarge,
                    color = aitakeTextPrimary
                )

                Spacer(modifier = Modifier.height(16.dp))

                // 隐私声明内容：
                // - 说明收集的个人信息类型：手机号、照片、相册、设备信息
                // - 整段内容可滚动显示；“《隐私政策》”为可点击文本
                val annotatedString = buildAnnotatedString {
                    withStyle(style = SpanStyle(color = aitakeTextPrimary)) {
                        append("欢迎使用爱塔可！我们高度重视您的个人信息保护。\n\n")

                        append("在您使用我们的服务时，我们可能会收集和使用以下信息：\n")
                        append("• 账号信息：手机号码，用于登录和账号安全\n")
                        append("• 照片与相册：您选择上传、同步的照片及相册数据\n")
                        append("• 设备信息：设备型号、操作系统等，用于保障服务稳定\n\n")

                        append("我们承诺：\n")
                        append("• 仅在您授权范围内收集和使用个人信息\n")
                        append("• 采用加密等技术保护您的数据安全\n")
                        append("• 不会向第三方出售您的个人信息\n\n")

                        append("请您阅读完整的")
                    }

                    // Only text appended between this push and the matching pop carries the
                    // "privacy" annotation. That makes the link span the only range the click
                    // handler reacts to. Without the pop, the closing sentence would also open the
                    // policy.
                    pushStringAnnotation(tag = "privacy", annotation = "privacy")
                    withStyle(style = SpanStyle(color = loginPrimary)) {
                        append("《隐私政策》")
                    }
                    pop()

                    withStyle(style = SpanStyle(color = aitakeTextPrimary)) {
                        append("了解详细规则。继续使用即表示您同意我们的隐私政策。")
                    }
                }

                // 可滚动隐私说明内容区域
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Setting lineHeight to 22.sp spaces the lines evenly. The max height of
                    // 280.dp on the enclosing column makes longer text scroll inside it.
                    val baseTextStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = aitakeTextPrimary,
                        lineHeight = 22.sp
                    )
                    // onClick receives the character offset that was tapped. The query over the
                    // range from offset to offset + 1 returns the "privacy" annotation only when
                    // that character falls inside the link span. Taps on the rest of the text find
                    // nothing and are ignored.
                    ClickableText(
                        text = annotatedString,
                        modifier = Modifier.fillMaxWidth(),
                        style = baseTextStyle,
                        onClick = { offset ->
                            val ann = annotatedString.getStringAnnotations(
                                tag = "privacy",
                                start = offset,
                                end = offset + 1
                            ).firstOrNull()
                            if (ann != null) {
                                onPrivacyPolicyClick()
                            }
                        }
                    )
                }

                Spacer(modifier = Modifier.height(horizontalPadding))

                // Each button gets weight(1f), so the two split the width equally after the 12.dp
                // gap. Both also share buttonHeight.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDisagree,
                        modifier = Modifier
                            .weight(1f)
                            .height(buttonHeight),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = aitakeTextPrimary
                        )
                    ) {
                        // maxLines = 1 keeps the label on one line even at large font scales. This
                        // relies on the smaller font tier to help it fit.
                        Text("不同意", fontSize = actionFontSize, maxLines = 1)
                    }
                    // The agree action is the filled button in loginPrimary, which sets it apart
                    // from the outlined disagree button.
                    Button(
                        onClick = onAgree,
                        modifier = Modifier
                            .weight(1f)
                            .height(buttonHeight),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = loginPrimary
                        )
                    ) {
                        Text("同意", fontSize = actionFontSize, maxLines = 1)
                    }
                }
            }
        }
    }
}
