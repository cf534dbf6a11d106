/*
 * Pairs an id with a required list of cover media ids.
 */
package cn.evnevel.aitake.data.api

data class TagCoverUpdateRequest(
    val id: Int,
    val coverMediaIds: List<Int>,
)
