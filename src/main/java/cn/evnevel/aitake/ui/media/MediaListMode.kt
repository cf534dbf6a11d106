/*
 * Enumerates three media list modes: ALL, STARRED and PRIVATE.
 */
package cn.evnevel.aitake.ui.media

enum class MediaListMode {
    ALL,
    STARRED,
    PRIVATE
}
