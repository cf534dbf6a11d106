/*
 * Emits two tabs bound to one shared index: clicking a tab writes 0 or 1, and each tab is selected
 * only when the index equals its value, so any other value selects neither.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AlbumShareDetailTabsContent(
    private val selectedTab: MutableState<Int>
) {

    @Composable
    fun Content() {
        Tab(
            selected = selectedTab.value == 0,
            onClick = { selectedTab.value = 0 },
            text = { Text("相册信息") }
        )
        Tab(
            selected = selectedTab.value == 1,
            onClick = { selectedTab.value = 1 },
            text = { Text("共享设置") }
        )
    }
}
