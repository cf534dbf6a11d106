/*
 * Pairs an integer year with the list of media items filed under it.
 */
package cn.evnevel.aitake.data.model

data class HomeHistoryYearGroup(
    val year: Int,
    val mediaFiles: List<HomeMediaItem>
)
