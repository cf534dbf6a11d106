package cn.evnevel.aitake.ui.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// region Lambda1
// Button label slots
internal val lambda1: @Composable RowScope.() -> Unit = {
    Text("选择照片")
}
// endregion

// region Lambda2
internal val lambda2: @Composable RowScope.() -> Unit = {
    Text("选择相册")
}
// endregion

// region Lambda3
internal val lambda3: @Composable RowScope.() -> Unit = {
    Text("选择标签")
}
// endregion

// region Lambda4
internal val lambda4: @Composable RowScope.() -> Unit = {
    Text("取消")

}
// endregion

// region Lambda5
internal val lambda5: @Composable RowScope.() -> Unit = {
    Text("开始上传")
}
// endregion

// region Lambda7
internal val lambda7: @Composable RowScope.() -> Unit = {
    Text("确定")
}
// endregion

// region Lambda6
internal val lambda6: @Composable RowScope.() -> Unit = {
    Text("取消")
}
// endregion
