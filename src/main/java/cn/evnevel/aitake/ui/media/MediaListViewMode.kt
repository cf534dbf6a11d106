/*
 * Enumerates two media list view modes: DATE and COMPACT.
 */
package cn.evnevel.aitake.ui.media

enum class MediaListViewMode {
    DATE,
    COMPACT
}
