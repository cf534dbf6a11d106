/*
 * Renders a modal bottom sheet of actions for one HomeMediaItem. Each optional callback acts as a
 * visibility switch: its button appears only when the callback is non-null. Each button simply
 * forwards its click to the caller. The buttons appear in a fixed order: share, cover settings,
 * manage or star/tag, detail, similar images, remove from album, and finally delete.
 */
package cn.evnevel.aitake.ui.media

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.evnevel.aitake.data.model.HomeMediaItem
import cn.evnevel.aitake.ui.theme.aitakeTextPrimary

/**
 * 素材的底部操作菜单。
 *
 * @param albumId 当前素材所在的本地相册 ID（null=不在任何相册），其非空时才显示"从相册移除"。
 * @param onShare 分享回调（null 时隐藏）
 * @param onSetAlbumCover 设置为相册封面（null 时隐藏）
 * @param onSetTagCover 设置为标签封面（null 时隐藏）
 * @param onManage 打开"管理收藏与标签"弹框（非空时不显示收藏 / 标签项）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MediaActionMenuSheet(
    media: HomeMediaItem,
    onStar: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onManage: (() -> Unit)? = null,
    onQueryDuplicate: () -> Unit = {},
    onTag: (() -> Unit)? = null,
    albumId: Int? = null,
    onShare: (() -> Unit)? = null,
    onRemoveFromAlbum: (() -> Unit)? = null,
    onSetAlbumCover: (() -> Unit)? = null,
    onSetTagCover: (() -> Unit)? = null,
    onDetail: () -> Unit,
) {
    // ModalBottomSheet calls onDismiss on a swipe down or a scrim tap, but it cannot hide itself.
    // The caller must stop composing this function to close the sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .padding(bottom = 24.dp),
        ) {
            Text(
                "操作",
                style = MaterialTheme.typography.titleMedium,
                color = aitakeTextPrimary,
            )
            Spacer(Modifier.height(8.dp))
            // Here the non-null lambda goes straight to onClick, so tapping share or a cover
            // action leaves the sheet open unless the caller closes it.
            if (onShare != null) TextButton(
                onClick = onShare,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("分享", color = aitakeTextPrimary) }
            if (onSetAlbumCover != null) TextButton(
                onClick = onSetAlbumCover,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("设置为相册封面", color = aitakeTextPrimary) }
            if (onSetTagCover != null) TextButton(
                onClick = onSetTagCover,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("设置为标签封面", color = aitakeTextPrimary) }
            // 打开管理弹框的同时关闭本菜单
            if (onManage != null) TextButton(
                onClick = { onManage(); onDismiss() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("管理收藏与标签", color = aitakeTextPrimary) }
            // When onManage is null, the star button is always shown. Tag is added only if onTag
            // is also supplied.
            if (onManage == null) {
                TextButton(
                    onClick = onStar,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label reads media.starred during composition. It therefore flips only
                    // after the caller recomposes with an updated item; for example, starred=true
                    // shows "取消收藏".
                    Text(
                        text = if (media.starred) "取消收藏" else "收藏",
                        color = aitakeTextPrimary,
                    )
                }
                if (onTag != null) TextButton(
                    onClick = onTag,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("添加标签", color = aitakeTextPrimary) }
            }
            TextButton(
                onClick = onDetail,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("详情", color = aitakeTextPrimary) }
            // This is an exact string match, so any other fileType, including "image", hides the
            // entry. Because onQueryDuplicate defaults to a no-op, the button can appear and do
            // nothing.
            if (media.fileType == "IMAGE") {
                TextButton(
                    onClick = onQueryDuplicate,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("相似图片", color = aitakeTextPrimary) }
            }
            // 仅当素材在本地相册中（albumId 非空）时提供「从相册移除」
            if (albumId != null && onRemoveFromAlbum != null) {
                // The albumId value itself is not passed to onRemoveFromAlbum; it only gates
                // visibility.
                TextButton(
                    onClick = onRemoveFromAlbum,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("从相册移除", color = aitakeTextPrimary) }
            }
            // Delete is always shown and uses the theme error color. It calls onDelete directly,
            // with no confirmation step in this sheet.
            TextButton(
                onClick = onDelete,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("删除", color = MaterialTheme.colorScheme.error) }
        }
    }
}
