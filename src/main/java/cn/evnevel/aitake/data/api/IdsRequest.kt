/*
 * Carries a non-null list of integer ids, though the list itself may be empty.
 */
package cn.evnevel.aitake.data.api

data class IdsRequest(
    val ids: List<Int>
)
