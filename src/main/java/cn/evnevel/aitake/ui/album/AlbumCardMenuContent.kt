/*
 * Builds the four entries of an album card's dropdown menu inside the given ColumnScope. Each
 * entry's click handler first sets the shared showMenu flag to false, which closes the menu, and
 * then runs its own callback. Each handler is remembered and keyed only on its callback, so a new
 * lambda is built only when that callback changes.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Menu body for an album card. The receiver arrives as the scope parameter.
 */
internal class AlbumCardMenuContent(
    val onManage: () -> Unit,
    val onCopyTo: () -> Unit,
    val onShare: () -> Unit,
    val onDelete: () -> Unit,
    val showMenu: MutableState<Boolean>
) {
    /**
     * Must run inside composition, because it calls remember and emits menu items into the
     * caller's column.
     */
    @Composable
    fun invoke(scope: ColumnScope) {
        with(scope) {
            DropdownMenuItem(
                text = { Text("管理相册") },
                onClick = remember(onManage) {
                    {
                        // Closing the menu before the callback runs means the menu is dismissed
                        // whatever the callback opens next.
                        showMenu.value = false
                        onManage()
                    }
                }
            )
            DropdownMenuItem(
                text = { Text("复制到") },
                onClick = remember(onCopyTo) {
                    {
                        showMenu.value = false
                        onCopyTo()
                    }
                }
            )
            DropdownMenuItem(
                text = { Text("分享相册") },
                onClick = remember(onShare) {
                    {
                        showMenu.value = false
                        onShare()
                    }
                }
            )
            DropdownMenuItem(
                text = { Text("删除相册") },
                onClick = remember(onDelete) {
                    {
                        showMenu.value = false
                        onDelete()
                    }
                }
            )
        }
    }
}
