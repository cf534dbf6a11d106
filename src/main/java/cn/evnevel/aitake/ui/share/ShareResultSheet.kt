/*
 * Shows a modal bottom sheet after a share is created, with buttons to copy the share link, send
 * it through the WeChat helper, or close the sheet. On first composition it fetches the current
 * user's profile on the IO dispatcher. A nickname from that profile feeds buildWeChatShareText,
 * whose title and description are cached with remember and recomputed when the nickname arrives.
 * The sheet renders at once with the default sharer "我", and both the swipe-away and the 完成 button
 * call the caller's onDismiss.
 */
package cn.evnevel.aitake.ui.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.evnevel.aitake.data.api.ApiClient
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary
import cn.evnevel.aitake.ui.theme.aitakeTextSecondary
import cn.evnevel.aitake.util.WeChatShareHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 构建微信分享的标题和描述文本。
 *
 * @param sharerName 分享者昵称（null 或空时显示"我"）
 * @param shareName 分享名称（相册名等）
 * @param mediaCount 媒体数量（>0 时显示照片数，否则显示相册名）
 * @param fallbackDesc 无分享名称时的兜底描述
 */
private fun buildWeChatShareText(
    sharerName: String?,
    shareName: String,
    mediaCount: Int,
    fallbackDesc: String = "点击查看分享的照片",
): Pair<String, String> {
    // A null, empty or whitespace-only nickname becomes "我", so the text never starts with an
    // empty name.
    val name = sharerName.orEmpty().ifBlank { "我" }
    // Any count above zero picks the photo wording regardless of shareName. For example, name "小明"
    // and count 3 give title "小明 分享的照片" and description "小明 分享了 3 张照片给你，点击查看". Zero or a negative
    // count falls through to the album wording.
    return if (mediaCount > 0) {
        "$name 分享的照片" to "$name 分享了 $mediaCount 张照片给你，点击查看"
    } else {
        "$name 分享的相册" to if (shareName.isNotBlank()) {
            "$name 分享了相册「$shareName」给你，点击查看"
        } else {
            // Reached only when mediaCount is at most zero and shareName is blank.
            fallbackDesc
        }
    }
}

/**
 * 分享结果 Bottom Sheet —— 创建分享成功后展示，提供复制链接和微信分享两个按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareResultSheet(
    shareUrl: String,
    shareName: String,
    fallbackDesc: String = "点击查看分享的照片",
    thumbnailUrl: String? = null,
    mediaCount: Int = 0,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 拉取分享者昵称，用于生成动态的微信分享文案
    var sharerName by remember { mutableStateOf<String?>(null) }
    // The Unit key runs this fetch once per entry into composition. Any exception, or a response
    // with a non-zero code or null data, leaves sharerName null, so the text keeps the "我"
    // default.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            try {
                val userResp = ApiClient.rogApi.getProfile()
                if (userResp.code == 0 && userResp.data != null) {
                    // A blank nickname is stored as null rather than as blank text.
                    sharerName = userResp.data.nickname?.trim()?.takeIf { it.isNotBlank() }
                }
            } catch (_: Exception) {}
        }
    }

    // sharerName is part of the key, so the pair is rebuilt when the async profile result lands.
    // Later recompositions reuse the cached Pair.
    val (wechatTitle, wechatDesc) = remember(sharerName, mediaCount, shareName, fallbackDesc) {
        buildWeChatShareText(sharerName, shareName, mediaCount, fallbackDesc)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "分享创建成功",
                style = MaterialTheme.typography.titleLarge,
                color = aitakeTextPrimary,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = shareName,
                style = MaterialTheme.typography.bodyMedium,
                color = aitakeTextSecondary,
            )

            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The clipboard lookup uses a safe cast, so a missing ClipboardManager skips the
                // copy without throwing. The toast is shown in either case.
                OutlinedButton(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        clipboard?.setPrimaryClip(ClipData.newPlainText("分享链接", shareUrl))
                        Toast.makeText(context, "链接已复制", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("复制链接")
                }
                Button(
                    onClick = {
                        scope.launch {
                            // The coroutine uses the composition's scope and is cancelled if the
                            // sheet leaves composition. It reads the title and description current
                            // at click time, so a tap before the profile loads shares with "我".
                            WeChatShareHelper.share(context, shareUrl, wechatTitle, wechatDesc, thumbnailUrl)
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("微信分享")
                }
            }

            Spacer(Modifier.height(8.dp))

            // This calls the same onDismiss as a swipe or an outside tap. The sheet only goes away
            // when the caller stops composing it.
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("完成")
            }
        }
    }
}
