/*
 * Holds fixed Chinese button captions as RowScope composable lambdas, ready to pass as a Button's
 * content slot. cancelLabel and dialogCancelLabel render the same text.
 */
package cn.evnevel.aitake.ui.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label slots
internal val selectPhotosLabel: @Composable RowScope.() -> Unit = {
    Text("选择照片")
}

internal val selectAlbumLabel: @Composable RowScope.() -> Unit = {
    Text("选择相册")
}

internal val selectTagsLabel: @Composable RowScope.() -> Unit = {
    Text("选择标签")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")

}

internal val startUploadLabel: @Composable RowScope.() -> Unit = {
    Text("开始上传")
}

internal val dialogConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("确定")
}

internal val dialogCancelLabel: @Composable RowScope.() -> Unit = {
    Text("取消")
}
