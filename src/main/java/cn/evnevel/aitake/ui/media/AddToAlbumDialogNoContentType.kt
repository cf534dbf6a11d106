/*
 * A content-type function that ignores its argument and always returns null.
 */
package cn.evnevel.aitake.ui.media

internal object AddToAlbumDialogNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
