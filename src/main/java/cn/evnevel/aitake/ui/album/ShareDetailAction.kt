/*
 * Click handler that stores its album in albumShareDetail, overwriting any album that state
 * already held.
 */
package cn.evnevel.aitake.ui.album

import androidx.compose.runtime.MutableState

internal class ShareDetailAction(
    val album: AlbumInfo,
    val albumShareDetail: MutableState<AlbumInfo?>
) : (() -> Unit) {
    override fun invoke() {
        albumShareDetail.value = album
    }
}
