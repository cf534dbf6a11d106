/*
 * Click handler that stores its album in albumShareChoice, replacing any album held there before.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.runtime.MutableState

internal class ShareChoiceAction(
    val album: AlbumInfo,
    val albumShareChoice: MutableState<AlbumInfo?>
) : (() -> Unit) {
    override fun invoke() {
        albumShareChoice.value = album
    }
}
