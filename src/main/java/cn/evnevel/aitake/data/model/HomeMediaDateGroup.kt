/*
 * Pairs a date, held as a plain string, with its list of media items.
 */
package cn.evnevel.aitake.data.model

data class HomeMediaDateGroup(
    val date: String,
    val mediaList: List<HomeMediaItem>
)
