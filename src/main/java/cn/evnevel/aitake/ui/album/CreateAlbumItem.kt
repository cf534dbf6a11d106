/*
 * Shows the create-album card as a lazy grid item. Its click sets showCreateSheet to true and then
 * calls onCreateAlbum. The click lambda is remembered and keyed on onCreateAlbum, so it is rebuilt
 * only when that callback changes.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CreateAlbumItem(
    val onCreateAlbum: () -> Unit,
    val showCreateSheet: MutableState<Boolean>
) {
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        with(scope) {
            CreateAlbumCard(
                onClick = remember(onCreateAlbum) {
                    {
                        showCreateSheet.value = true
                        onCreateAlbum()
                    }
                }
            )
        }
    }
}
